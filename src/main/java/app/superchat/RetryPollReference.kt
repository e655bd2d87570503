package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor must track retryPoll's signature if it changes.
 */
class RetryPollReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "retryPoll",
        "retryPoll(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).retryPoll(p0)
    }
}
