/*
 * Keeps each room's message list and draft text in one JSON file in app storage, which is read
 * whole and rewritten whole on every call. Each public method holds the same Mutex, so one
 * coroutine's read-modify-write cannot interleave with another's. Disk work runs on
 * Dispatchers.IO, and saves go through AtomicFile.
 */
package app.superchat

import android.content.Context
import android.util.AtomicFile
import app.superchat.messaging.domain.MessageDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AndroidMessageCacheStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "messaging/cache-v1.json"))
    /**
     * encodeDefaults makes sure the version field is written even though it equals its default;
     * ignoreUnknownKeys lets older code read files that have extra fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val mutex = Mutex()

    suspend fun messages(roomId: String): List<MessageDto> = mutex.withLock { read().messages[roomId].orEmpty() }

    suspend fun saveMessages(roomId: String, messages: List<MessageDto>) = mutex.withLock {
        val current = read()
        val updated = current.messages.toMutableMap().apply {
            // Keeps only the last 500 entries, so a 620-message list keeps entries 121 to 620.
            // Replacing an existing room's list keeps that room's place in the eviction order.
            this[roomId] = messages.takeLast(MaxMessagesPerRoom)
            // Evict the oldest inserted rooms once the room limit is exceeded.
            while (size > MaxRooms) remove(keys.first())
        }
        write(current.copy(messages = updated))
    }

    suspend fun draft(roomId: String): String = mutex.withLock { read().drafts[roomId].orEmpty() }

    suspend fun saveDraft(roomId: String, draft: String) = mutex.withLock {
        val current = read()
        val updated = current.drafts.toMutableMap().apply {
            // A blank draft removes the entry, so draft() returns an empty string again.
            if (draft.isBlank()) remove(roomId) else this[roomId] = draft.take(MaxDraftLength)
        }
        write(current.copy(drafts = updated))
    }

    private suspend fun read(): StoredCache = withContext(Dispatchers.IO) {
        if (!file.baseFile.isFile) return@withContext StoredCache()
        // Unreadable JSON or a different version gives an empty cache, and the next save
        // overwrites the old contents.
        runCatching {
            json.decodeFromString<StoredCache>(file.readFully().decodeToString())
        }.getOrDefault(StoredCache()).takeIf { it.version == CurrentVersion } ?: StoredCache()
    }

    private suspend fun write(cache: StoredCache): Unit = withContext(Dispatchers.IO) {
        file.baseFile.parentFile?.mkdirs()
        val stream = file.startWrite()
        runCatching {
            stream.write(json.encodeToString(cache).encodeToByteArray())
            file.finishWrite(stream)
        }.onFailure {
            file.failWrite(stream)
            throw it
        }
    }

    @Serializable private data class StoredCache(
        val version: Int = CurrentVersion,
        val messages: Map<String, List<MessageDto>> = emptyMap(),
        val drafts: Map<String, String> = emptyMap(),
    )

    private companion object {
        const val CurrentVersion = 1
        const val MaxRooms = 100
        const val MaxMessagesPerRoom = 500
        const val MaxDraftLength = 10_000
    }
}
