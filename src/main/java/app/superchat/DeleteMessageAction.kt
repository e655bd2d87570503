/*
 * Zero-argument callback that passes the captured message's id to the delete handler.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class DeleteMessageAction(private val onDelete: (String) -> Unit, private val message: MessageDto) : () -> Unit {
    override fun invoke() {
        onDelete(message.id)
    }
}
