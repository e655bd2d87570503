package app.superchat

import android.net.Uri

import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.RoomDto

internal suspend fun SuperchatViewModel.attachFileMessage(
    uri: Uri,
    fence: AndroidCallHistorySessionFence,
    room: RoomDto,
    caption: String?,
    submittedDraft: String,
): MessageDto {
    // Reading finishes before the fence is checked, so a session change while reading still stops
    // the upload.
    val selected = readSelectedAttachment(uri)
    // Only upload if the session that started the attachment is still the current one.
    if (callHistoryResponseBelongsToCurrentSession(fence)) {
        // A non-null caption, even a blank one, is used instead of the draft.
        return uploadSelectedAttachment(room, selected, caption?.trim() ?: submittedDraft.trim())
    }
    // The caller must handle this when the session changed before upload.
    throw IllegalStateException("attachment_session_changed")
}
