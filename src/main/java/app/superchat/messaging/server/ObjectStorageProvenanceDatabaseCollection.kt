/*
 * Pairs a database snapshot with its seal rows, and its toString prints only completeness and row
 * count.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceDatabaseCollection(
    val snapshot: DatabaseStoredObjectSnapshot,
    val rows: List<ObjectStorageProvenanceSealRow>,
) {
    override fun toString(): String =
        "ObjectStorageProvenanceDatabaseCollection(complete=${snapshot.complete},rowCount=${rows.size})"
}
