package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Device id is forwarded unchanged; no check on it happens here.
 */
internal class RevokeDeviceRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "revokeDevice", "revokeDevice(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(deviceId: String) {
        (receiver as SuperchatViewModel).revokeDevice(deviceId)
    }
}
