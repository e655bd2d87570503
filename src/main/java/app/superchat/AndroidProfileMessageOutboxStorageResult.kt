/*
 * Lists the four outcomes of an outbox storage call; only Opened carries data, the persistence
 * object for the opened outbox.
 */
package app.superchat

internal sealed interface AndroidProfileMessageOutboxStorageResult {
    data object Disabled : AndroidProfileMessageOutboxStorageResult

    data object Denied : AndroidProfileMessageOutboxStorageResult

    data class Opened(
        val persistence: AndroidProfileMessageOutboxPersistence,
    ) : AndroidProfileMessageOutboxStorageResult

    data object Purged : AndroidProfileMessageOutboxStorageResult
}
