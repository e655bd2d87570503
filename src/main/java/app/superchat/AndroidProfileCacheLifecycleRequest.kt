/*
 * Bundles a container decision with lists of authoritative storage namespaces and purge barriers
 * into one immutable value passed as a single request.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerDecision
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier

internal data class AndroidProfileCacheLifecycleRequest(
    val container: ProfileContainerDecision,
    val authoritativeNamespaces: List<ProfileStorageNamespace>,
    val authoritativeBarriers: List<ProfileStoragePurgeBarrier>
)
