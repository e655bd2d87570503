/*
 * Tracks one voice recording's state, from idle to active in a room to preparing and back.
 * `started` requires idle. `beginPreparation` moves active to preparing, or returns false.
 */
package app.superchat

internal class VoiceRecordingGate {
    var activeRoomId: String? = null
        private set
    var preparing = false
        private set

    fun started(roomId: String) {
        check(!preparing && activeRoomId == null)
        activeRoomId = roomId
    }

    fun beginPreparation(): Boolean {
        if (preparing || activeRoomId == null) return false
        preparing = true
        activeRoomId = null
        return true
    }

    fun cancelRecording() {
        activeRoomId = null
    }

    fun finishPreparation() {
        preparing = false
    }
}
