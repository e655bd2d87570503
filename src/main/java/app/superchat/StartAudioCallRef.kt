package app.superchat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * User id is passed unchanged; audio and video calls use separate references.
 */
internal class StartAudioCallRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SuperchatViewModel::class.java, "startAudioCall", "startAudioCall(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(userId: String) {
        (receiver as SuperchatViewModel).startAudioCall(userId)
    }
}
