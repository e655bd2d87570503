package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor here must stay in step with openDevices if renamed.
 */
internal class OpenDevicesRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "openDevices", "openDevices()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).openDevices()
    }
}
