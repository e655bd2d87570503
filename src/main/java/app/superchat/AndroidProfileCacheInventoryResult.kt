/*
 * Result of a profile cache inventory: a ready inventory, or one of two payload-free states,
 * disabled or denied.
 */
package app.superchat

import app.superchat.messaging.server.ProfileStorageInventory

internal sealed interface AndroidProfileCacheInventoryResult {
    data class Ready(
        val inventory: ProfileStorageInventory,
    ) : AndroidProfileCacheInventoryResult

    data object Disabled : AndroidProfileCacheInventoryResult

    data object Denied : AndroidProfileCacheInventoryResult
}
