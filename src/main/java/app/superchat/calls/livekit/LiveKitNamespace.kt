package app.superchat.calls.livekit

/** Room-name prefix that LiveKit conference ids must carry. */
data class LiveKitNamespace(val roomPrefix: String) {
    init {
        // Prefix is 3–32 chars: a lowercase letter first, ending in a hyphen.
        require(roomPrefix.matches(Regex("^[a-z][a-z0-9-]{1,30}-$"))) {
            "livekit_room_prefix_invalid"
        }
    }

    /** True when the id is at most 96 chars and is this prefix followed by a 16–64 char room id. */
    fun accepts(conferenceId: String): Boolean {
        // A 32-char prefix plus a 64-char room id reaches exactly 96.
        if (conferenceId.length > 96 || !conferenceId.startsWith(roomPrefix)) return false
        val remainder = conferenceId.removePrefix(roomPrefix)
        return remainder.matches(Regex("^[A-Za-z0-9_-]{16,64}$"))
    }

    companion object {
        val Superchat = LiveKitNamespace(roomPrefix = "superchat-")
        val LegacyPerch = LiveKitNamespace(roomPrefix = "perch-")
    }
}
