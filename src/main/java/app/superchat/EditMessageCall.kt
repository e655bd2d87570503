/*
 * Sends an edit of one room message through the view model's REST client, using the text and
 * mentions of a prepared selection.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class EditMessageCall(
    private val model: SuperchatViewModel,
    private val roomId: String,
    private val messageId: String,
    private val prepared: AndroidMentionSelection,
) {
    suspend operator fun invoke(): MessageDto =
        model.rest.editMessage(roomId, messageId, prepared.text, prepared.mentions)
}
