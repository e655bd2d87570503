/*
 * Input for one startup run: the fence the gate checks for replay and staleness, plus the
 * container, namespaces and barriers passed to the lifecycle.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerDecision
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier

data class AndroidProfileCacheStartupRequest(
  val fence: AndroidProfileCacheStartupFence,
  val container: ProfileContainerDecision,
  val authoritativeNamespaces: List<ProfileStorageNamespace>,
  val authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
)
