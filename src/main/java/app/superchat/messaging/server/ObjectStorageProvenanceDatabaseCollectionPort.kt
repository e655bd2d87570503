/*
 * A suspending database read that returns one request's snapshot together with its seal rows.
 */
package app.superchat.messaging.server

internal interface ObjectStorageProvenanceDatabaseCollectionPort {
    suspend fun readExactCollection(
        request: DatabaseObjectStorageSnapshotRequest,
    ): ObjectStorageProvenanceDatabaseCollection
}
