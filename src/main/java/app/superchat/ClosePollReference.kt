package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to closePoll; the receiver is cast to SuperchatViewModel per call.
 */
class ClosePollReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "closePoll",
        "closePoll(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).closePoll(p0)
    }
}
