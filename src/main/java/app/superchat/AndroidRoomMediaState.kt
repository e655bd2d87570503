/*
 * Immutable snapshot of one room's media entries, with a cursor for more, load flags and error
 * text.
 */
package app.superchat

import app.superchat.messaging.domain.AttachmentDto

data class AndroidRoomMediaState(
    val roomId: String? = null,
    val generation: Long = 0,
    val entries: List<AndroidRoomMediaEntry> = emptyList(),
    val nextCursor: String? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val accessDenied: Boolean = false,
) {
    /**
     * Recomputed on each access by mapping entries in order.
     */
    val attachments: List<AttachmentDto> get() = entries.map { it.attachment }
}
