/*
 * Bundles a chat header's title, participant label and direct-room flag.
 */
package app.superchat

internal data class ChatHeaderPresentation(
    val title: String,
    val participantLabel: String,
    val direct: Boolean,
)
