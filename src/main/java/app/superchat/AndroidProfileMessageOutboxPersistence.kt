/*
 * Stores pending outgoing message commands through a vault handle as versioned JSON. Both load and
 * save run on the IO dispatcher, pass through the same validation, and zero their byte buffers
 * afterwards. A missing stored value loads as an empty list.
 */
package app.superchat

import app.superchat.messaging.client.MessageOutboxPersistence
import app.superchat.messaging.domain.RealtimeCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AndroidProfileMessageOutboxPersistence(
    private val handle: AndroidProfileSessionVaultHandle
) : MessageOutboxPersistence {
    /**
     * Unknown keys make decoding throw, and encodeDefaults writes every field.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    override suspend fun load(): List<RealtimeCommand> = withContext(Dispatchers.IO) {
        // A null read means nothing is stored yet.
        val raw = handle.read() ?: return@withContext emptyList()
        // The finally block zeroes the bytes even when decoding or validation throws.
        try {
            val stored = json.decodeFromString<StoredOutbox>(raw.decodeToString())
            require(stored.version == CurrentVersion) { "profile_outbox_version_invalid" }
            validate(stored.commands)
            stored.commands
        } finally { raw.fill(0) }
    }

    override suspend fun save(commands: List<RealtimeCommand>) = withContext(Dispatchers.IO) {
        validate(commands)
        val raw = json.encodeToString(StoredOutbox(CurrentVersion, commands)).encodeToByteArray()
        try {
            // A false result from replace throws IllegalStateException, and the buffer is still
            // zeroed.
            check(handle.replace(raw)) { "profile_outbox_write_failed" }
        } finally { raw.fill(0) }
    }

    /**
     * Returns the handle's result as is, without throwing on false.
     */
    suspend fun clear(): Boolean = withContext(Dispatchers.IO) { handle.clear() }

    private fun validate(commands: List<RealtimeCommand>) {
        // For example, 101 commands fail here before any single command is checked.
        require(commands.size <= MaximumStoredCommands) { "profile_outbox_capacity_exceeded" }
        commands.forEach {
            val clientMessageId = it.clientMessageId
            require(
                it.type == "message" &&
                    !clientMessageId.isNullOrBlank() &&
                    clientMessageId.length <= MaximumClientMessageIdChars &&
                    clientMessageId.none(Char::isISOControl)
            ) { "profile_outbox_command_invalid" }
        }
        // requireNotNull cannot fail here because the loop already rejected null ids. Two commands
        // with the same id give a distinct count of 1 against a size of 2, so this throws.
        require(commands.map { requireNotNull(it.clientMessageId) }.distinct().size == commands.size) {
            "profile_outbox_duplicate_id"
        }
    }

    @Serializable
    private data class StoredOutbox(val version: Int, val commands: List<RealtimeCommand>)

    private companion object {
        const val CurrentVersion = 1
        const val MaximumStoredCommands = 100
        const val MaximumClientMessageIdChars = 256
    }
}
