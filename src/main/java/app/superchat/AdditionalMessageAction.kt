/*
 * Pairs a text label with a callback to run when that action is chosen.
 */
package app.superchat

data class AdditionalMessageAction(
    val label: String,
    val onClick: () -> Unit,
)
