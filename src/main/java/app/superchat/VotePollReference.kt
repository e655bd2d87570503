package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches invoke; a receiver that is not a SuperchatViewModel throws on invoke.
 */
class VotePollReference(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        SuperchatViewModel::class.java,
        "votePoll",
        "votePoll(Ljava/lang/String;Ljava/util/List;)V",
        0,
    ),
    (String, List<String>) -> Unit {
    override fun invoke(
        p0: String,
        p1: List<String>,
    ) {
        (receiver as SuperchatViewModel).votePoll(p0, p1)
    }
}
