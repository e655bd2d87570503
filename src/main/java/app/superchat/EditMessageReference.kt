/*
 * Forwards two strings and a list of MentionDto, in order, to SuperchatViewModel.editMessage; the
 * receiver is cast to that view model, which throws if it is another type.
 */
package app.superchat

import app.superchat.messaging.domain.MentionDto

class EditMessageReference(
    private val receiver: Any,
) : (String, String, List<MentionDto>) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: List<MentionDto>,
    ) {
        (receiver as SuperchatViewModel).editMessage(p0, p1, p2)
    }
}
