/*
 * Picks a room as the forward destination and tags the attempt with a fresh id.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.RoomDto
import java.util.UUID

internal class ForwardTargetAction(
    private val target: RoomDto,
    private val forwardDestination: MutableState<RoomDto?>,
    private val forwardOperationId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        forwardDestination.value = target
        // A new random UUID is made on every pick, so each choice gets its own id.
        forwardOperationId.value = "android-forward-${UUID.randomUUID()}"
    }
}
