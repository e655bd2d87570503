package app.superchat

import java.util.concurrent.ConcurrentHashMap

/**
 * Atomically admits one send per room.
 *
 * Removal always requires the token that acquired that room's gate, keeping this
 * primitive safe for multi-room concurrency.
 */
internal class PerRoomSendGate {
    private val tokens = ConcurrentHashMap<String, String>()

    fun tryAcquire(roomId: String, token: String): Boolean {
        require(roomId.isNotBlank() && token.isNotBlank()) { "send_gate_key_invalid" }
        // putIfAbsent returns null only when the room was free, so a second send is refused until
        // release.
        return tokens.putIfAbsent(roomId, token) == null
    }

    /**
     * Two-argument remove drops the entry only while it still maps to this token.
     */
    fun release(roomId: String, token: String): Boolean = tokens.remove(roomId, token)

    fun clear() = tokens.clear()
}
