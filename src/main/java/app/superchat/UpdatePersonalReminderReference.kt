/*
 * Passes a string and a Long, in order, to SuperchatViewModel.updatePersonalReminder; the receiver
 * must be that view model.
 */
package app.superchat

class UpdatePersonalReminderReference(
    private val receiver: Any,
) : (String, Long) -> Unit {
    override fun invoke(
        p0: String,
        p1: Long,
    ) {
        (receiver as SuperchatViewModel).updatePersonalReminder(p0, p1)
    }
}
