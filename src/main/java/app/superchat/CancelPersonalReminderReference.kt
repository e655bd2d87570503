/*
 * Forwards a string to SuperchatViewModel.cancelPersonalReminder; the receiver must be that view
 * model, or the cast throws.
 */
package app.superchat

class CancelPersonalReminderReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).cancelPersonalReminder(p0)
    }
}
