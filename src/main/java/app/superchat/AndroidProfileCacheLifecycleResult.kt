/*
 * Models each outcome of a profile cache lifecycle step as a closed set, so a when over it needs
 * no else branch.
 */
package app.superchat

import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeReceipt

internal sealed interface AndroidProfileCacheLifecycleResult {
    data object Disabled : AndroidProfileCacheLifecycleResult
    data object Denied : AndroidProfileCacheLifecycleResult
    /**
     * Only Ready carries a cache handle, paired with its namespace.
     */
    data class Ready(
        val namespace: ProfileStorageNamespace,
        val handle: AndroidProfileCacheHandle
    ) : AndroidProfileCacheLifecycleResult

    data class PurgeProgress(val receipt: ProfileStoragePurgeReceipt) : AndroidProfileCacheLifecycleResult
    data object PurgeComplete : AndroidProfileCacheLifecycleResult
}
