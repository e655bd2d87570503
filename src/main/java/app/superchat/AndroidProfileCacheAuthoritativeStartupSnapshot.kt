/*
 * Groups a startup fence token with a container decision and with the namespace and purge-barrier
 * lists that are held as authoritative.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerDecision
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier

internal data class AndroidProfileCacheAuthoritativeStartupSnapshot(
    val token: AndroidProfileCacheStartupFence,
    val container: ProfileContainerDecision,
    val authoritativeNamespaces: List<ProfileStorageNamespace>,
    val authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
)
