package app.superchat

import app.superchat.messaging.domain.RoomDto

// Maps a lazy list index to the key of the room at that index.
class RoomItemKey(
    private val key: (RoomDto) -> Any,
    private val items: List<RoomDto>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key comes from that room.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
