package app.superchat

import app.superchat.messaging.domain.MentionDto
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Argument order is preserved: two Strings, then the mention list, exactly as editMessage declares
 * them.
 */
class EditMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(
        3,
        receiver,
        SuperchatViewModel::class.java,
        "editMessage",
        "editMessage(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;)V",
        0,
    ),
    (String, String, List<MentionDto>) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: List<MentionDto>,
    ) {
        (receiver as SuperchatViewModel).editMessage(p0, p1, p2)
    }
}
