package app.superchat

import app.superchat.messaging.domain.RoomDto

// Maps a lazy list index to the content type of the room at that index.
class RoomItemContentType(
    private val contentType: (RoomDto) -> Any?,
    private val items: List<RoomDto>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the type comes from that room.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
