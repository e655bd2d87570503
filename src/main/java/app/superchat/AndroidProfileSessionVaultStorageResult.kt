package app.superchat

/**
 * Only Opened yields a handle. Disabled, Denied and Purged carry nothing.
 */
internal sealed interface AndroidProfileSessionVaultStorageResult {
    data class Opened(val handle: AndroidProfileSessionVaultHandle) : AndroidProfileSessionVaultStorageResult
    data object Disabled : AndroidProfileSessionVaultStorageResult
    data object Denied : AndroidProfileSessionVaultStorageResult
    data object Purged : AndroidProfileSessionVaultStorageResult
}
