/*
 * Abstracts a suspending read of the stored-object snapshot for a request.
 */
package app.superchat.messaging.server

internal interface DatabaseObjectStorageSnapshotPort {
    suspend fun readExactSnapshot(
        request: DatabaseObjectStorageSnapshotRequest,
    ): DatabaseStoredObjectSnapshot
}
