package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor Z is the trailing Boolean; the two Strings keep their order when forwarded.
 */
class ToggleReactionReference(
    receiver: Any,
) : FunctionReferenceImpl(
        3,
        receiver,
        SuperchatViewModel::class.java,
        "toggleReaction",
        "toggleReaction(Ljava/lang/String;Ljava/lang/String;Z)V",
        0,
    ),
    (String, String, Boolean) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: Boolean,
    ) {
        (receiver as SuperchatViewModel).toggleReaction(p0, p1, p2)
    }
}
