/*
 * Sets a room's disappearing-message policy through the view model's REST client and returns the
 * policy the client gives back. The enabled flag is computed from the lifetime, so the request
 * never marks the policy enabled without a lifetime.
 */
package app.superchat

import app.superchat.messaging.domain.DisappearingMessageLifetime
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.RoomDto

internal class UpdateDisappearingMessagePolicyCall(
    private val viewModel: SuperchatViewModel,
    private val room: RoomDto,
    private val lifetime: DisappearingMessageLifetime?,
) {
    // A null lifetime turns disappearing messages off.
    suspend operator fun invoke(): DisappearingMessagePolicyDto =
        viewModel.rest.updateDisappearingMessagePolicy(
            room.id,
            DisappearingMessagePolicyDto(lifetime != null, lifetime),
        )
}
