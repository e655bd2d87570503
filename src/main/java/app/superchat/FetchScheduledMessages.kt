/*
 * Fetches a room's scheduled messages over REST and unwraps the list from the response.
 */
package app.superchat

import app.superchat.messaging.domain.ScheduledMessageDto

internal suspend fun SuperchatViewModel.fetchScheduledMessages(roomId: String): List<ScheduledMessageDto> {
    return rest.scheduledMessages(roomId).scheduledMessages
}
