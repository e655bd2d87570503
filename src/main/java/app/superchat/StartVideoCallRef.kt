package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Mirrors StartAudioCallRef but targets startVideoCall with the same String user id.
 */
internal class StartVideoCallRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "startVideoCall", "startVideoCall(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(userId: String) {
        (receiver as SuperchatViewModel).startVideoCall(userId)
    }
}
