/*
 * Starts forwarding one message, resetting the shared forward state first.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal class ForwardStartAction(
    private val message: MessageDto,
    private val onClearError: () -> Unit,
    private val forwardQueue: MutableState<List<MessageDto>>,
    private val forwarding: MutableState<MessageDto?>,
    private val forwardDestination: MutableState<RoomDto?>
) : () -> Unit {
    override fun invoke() {
        // Empties the queue so this start forwards just this one message.
        forwardQueue.value = emptyList()
        forwarding.value = message
        // Clears any earlier destination so a new one has to be picked.
        forwardDestination.value = null
        onClearError()
    }
}
