/*
 * Sends a poll to a room via model.rest, combining the room id, the submission's clientMessageId
 * and the draft's question, options, multiple-choice flag and closing time.
 */
package app.superchat

import app.superchat.messaging.domain.CreatePollRequest
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal suspend fun createPollMessage(
    model: SuperchatViewModel,
    room: RoomDto,
    submission: AndroidPollCreationState,
    draft: AndroidPollDraft,
): MessageDto = model.rest.createPoll(
    roomId = room.id,
    request = CreatePollRequest(
        clientMessageId = submission.clientMessageId,
        question = draft.question,
        options = draft.options,
        multipleChoice = draft.multipleChoice,
        closesAtEpochSeconds = draft.closesAtEpochSeconds,
    ),
)
