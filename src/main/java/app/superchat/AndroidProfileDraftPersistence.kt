/*
 * Keeps per-room text drafts as one versioned JSON list in a vault handle, reading and rewriting
 * the whole list on every change. Each public call moves to the IO dispatcher and holds the mutex,
 * so one call's load-modify-store steps never interleave with another's. Both load and store run
 * validate, so a list that breaks the size, uniqueness or text rules throws instead of being
 * returned or written.
 */
package app.superchat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class AndroidProfileDraftPersistence(
    private val handle: AndroidProfileSessionVaultHandle,
) {
    private val mutex = Mutex()
    private val json = Json {
        // A stored blob with any extra field fails to decode and throws.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    /**
     * Returns an empty string when the vault holds nothing or no entry matches the room.
     */
    suspend fun draft(roomId: String): String = withContext(Dispatchers.IO) {
        validateRoomId(roomId)
        mutex.withLock {
            load().firstOrNull { it.roomId == roomId }?.text.orEmpty()
        }
    }

    suspend fun saveDraft(roomId: String, draft: String): Boolean = withContext(Dispatchers.IO) {
        validateRoomId(roomId)
        require(draft.length <= MaximumDraftChars) { "profile_draft_text_too_long" }
        mutex.withLock {
            val drafts = load().toMutableList()
            val index = drafts.indexOfFirst { it.roomId == roomId }
            // A blank draft deletes the entry, since validate rejects blank text; with no matching
            // entry it rewrites the unchanged list.
            if (draft.isBlank()) {
                if (index >= 0) drafts.removeAt(index)
                store(drafts)
            } else if (index >= 0) {
                drafts[index] = StoredDraft(roomId, draft)
                store(drafts)
            } else if (drafts.size >= MaximumDrafts) {
                false
            } else {
                drafts += StoredDraft(roomId, draft)
                store(drafts)
            }
        }
    }

    suspend fun clear(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock { handle.clear() }
    }

    private fun load(): List<StoredDraft> {
        val bytes = handle.read() ?: return emptyList()
        try {
            val stored = json.decodeFromString(
                StoredDrafts.serializer(),
                bytes.decodeToString(),
            )
            // Only version 1 is accepted; any other version throws.
            require(stored.version == CurrentVersion) {
                "profile_drafts_version_invalid"
            }
            validate(stored.drafts)
            return stored.drafts
        } finally {
            // Wipe the plaintext bytes read from the vault.
            bytes.fill(0)
        }
    }

    private fun store(drafts: List<StoredDraft>): Boolean {
        validate(drafts)
        val bytes = json.encodeToString(
            StoredDrafts.serializer(),
            StoredDrafts(CurrentVersion, drafts),
        ).encodeToByteArray()
        return try {
            handle.replace(bytes)
        } finally {
            // Wipe the plaintext bytes once handed to the vault.
            bytes.fill(0)
        }
    }

    private fun validate(drafts: List<StoredDraft>) {
        require(drafts.size <= MaximumDrafts) {
            "profile_drafts_capacity_exceeded"
        }
        // For room ids a, b, a, distinct gives 2 against a size of 3, so the check fails.
        require(drafts.map { it.roomId }.distinct().size == drafts.size) {
            "profile_drafts_duplicate_room"
        }
        drafts.forEach { draft ->
            validateRoomId(draft.roomId)
            require(draft.text.isNotBlank() && draft.text.length <= MaximumDraftChars) {
                "profile_draft_text_invalid"
            }
        }
    }

    private fun validateRoomId(roomId: String) {
        require(
            roomId.isNotBlank() &&
                roomId.length <= MaximumRoomIdChars &&
                roomId.none(Char::isISOControl),
        ) { "profile_draft_room_invalid" }
    }

    @Serializable
    private data class StoredDraft(
        val roomId: String,
        val text: String,
    )

    @Serializable
    private data class StoredDrafts(
        val version: Int,
        val drafts: List<StoredDraft>,
    )

    private companion object {
        const val CurrentVersion = 1
        const val MaximumDrafts = 100
        const val MaximumDraftChars = 10_000
        const val MaximumRoomIdChars = 256
    }
}
