/*
 * A no-argument callback that calls refreshPersonalReminders on its receiver, which must be a
 * SuperchatViewModel.
 */
package app.superchat

class RefreshPersonalRemindersReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshPersonalReminders()
    }
}
