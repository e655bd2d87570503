/*
 * Passes a string to SuperchatViewModel.updateDraft; any other receiver makes the cast throw.
 */
package app.superchat

class UpdateDraftReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).updateDraft(p0)
    }
}
