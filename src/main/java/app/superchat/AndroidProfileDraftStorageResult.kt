/*
 * Closed set of outcomes for opening profile draft storage, where only Opened carries a
 * persistence object, so callers must match every case.
 */
package app.superchat

internal sealed interface AndroidProfileDraftStorageResult {
    data object Disabled : AndroidProfileDraftStorageResult
    data class Opened(val persistence: AndroidProfileDraftPersistence) : AndroidProfileDraftStorageResult
    data object Denied : AndroidProfileDraftStorageResult
    data object Purged : AndroidProfileDraftStorageResult
}
