/*
 * Outcomes of a profile cache storage call: disabled, denied, a finished purge, an opened handle,
 * or a purge receipt reporting progress.
 */
package app.superchat

import app.superchat.messaging.server.ProfileStoragePurgeReceipt

internal sealed interface AndroidProfileCacheStorageResult {
    data object Disabled : AndroidProfileCacheStorageResult
    data object Denied : AndroidProfileCacheStorageResult
    data object PurgeComplete : AndroidProfileCacheStorageResult
    data class Opened(val handle: AndroidProfileCacheHandle) : AndroidProfileCacheStorageResult
    data class PurgeProgress(val receipt: ProfileStoragePurgeReceipt) : AndroidProfileCacheStorageResult
}
