/*
 * Asks the view model's REST client to toggle one emoji reaction on a message in a room, passing
 * the current reacted flag along.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class ToggleReactionCall(
    private val viewModel: SuperchatViewModel,
    private val roomId: String,
    private val messageId: String,
    private val emoji: String,
    private val reacted: Boolean,
) {
    suspend operator fun invoke(): MessageDto = viewModel.rest.toggleReaction(roomId, messageId, emoji, reacted)
}
