/*
 * Suspending read of a pool's authoritative snapshot, looked up by pool id.
 */
package app.superchat.messaging.server

interface LiveKitCapacityAuthoritativePoolSnapshotStore {
  suspend fun readAuthoritativePoolSnapshot(poolId: String): LiveKitCapacityAuthoritativePoolSnapshot
}
