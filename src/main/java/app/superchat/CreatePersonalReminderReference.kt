/*
 * Passes a string and a Long, in order, to SuperchatViewModel.createPersonalReminder; the receiver
 * must be that view model.
 */
package app.superchat

class CreatePersonalReminderReference(
    private val receiver: Any,
) : (String, Long) -> Unit {
    override fun invoke(
        p0: String,
        p1: Long,
    ) {
        (receiver as SuperchatViewModel).createPersonalReminder(p0, p1)
    }
}
