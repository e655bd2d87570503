/*
 * Suspending port that returns a stored-object snapshot for one recovery-point request.
 */
package app.superchat.messaging.server

interface ProviderObjectStorageSnapshotPort {
    suspend fun readRecoveryPointSnapshot(
        request: ProviderObjectStorageSnapshotRequest,
    ): ProviderStoredObjectSnapshot
}
