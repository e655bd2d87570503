/*
 * Stores pending outgoing realtime commands as versioned JSON in the app's files directory and
 * reads them back, running both operations on the IO dispatcher. save writes through AtomicFile,
 * so a later load sees either the old file or the new one in full. load returns an empty list when
 * the file is missing, cannot be read or decoded, or carries another version. Both save and load
 * keep at most the first 100 commands.
 */
package app.superchat

import android.content.Context
import android.util.AtomicFile
import app.superchat.messaging.client.MessageOutboxPersistence
import app.superchat.messaging.domain.RealtimeCommand
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AndroidMessagingOutboxStore(context: Context) : MessageOutboxPersistence {
    private val file = AtomicFile(File(context.filesDir, "messaging/outbox-v1.json"))
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun load(): List<RealtimeCommand> = withContext(Dispatchers.IO) {
        if (!file.baseFile.isFile) return@withContext emptyList()
        runCatching {
            file.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                val stored = json.decodeFromString<StoredOutbox>(reader.readText())
                // A stored version other than CurrentVersion drops the whole list instead of
                // migrating it.
                if (stored.version != CurrentVersion) return@withContext emptyList()
                stored.commands.take(MaxStoredCommands)
            }
        }.getOrDefault(emptyList())
    }

    override suspend fun save(commands: List<RealtimeCommand>) = withContext(Dispatchers.IO) {
        val parent = file.baseFile.parentFile
        if (parent != null) {
            parent.mkdirs()
        }
        val stream = file.startWrite()
        try {
            val stored = StoredOutbox(
                version = CurrentVersion,
                commands = commands.take(MaxStoredCommands),
            )
            stream.write(json.encodeToString(stored).toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (failure: Throwable) {
            // failWrite discards the partly written temporary file so the previous contents
            // remain, then the error is rethrown to the caller.
            file.failWrite(stream)
            throw failure
        }
    }

    @Serializable
    private data class StoredOutbox(
        val version: Int,
        val commands: List<RealtimeCommand>,
    )

    private companion object {
        const val CurrentVersion = 1
        const val MaxStoredCommands = 100
    }
}
