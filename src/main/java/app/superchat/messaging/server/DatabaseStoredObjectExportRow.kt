/*
 * Describes one stored object as read from the database, with the owner identifiers that the
 * policy matches against the request scope. toString leaves out the identifiers and the digests.
 */
package app.superchat.messaging.server

internal class DatabaseStoredObjectExportRow(
    val tenantId: String,
    val spaceId: String,
    val poolId: String,
    val keyFingerprintSha256: String,
    val kind: StoredObjectKind,
    val state: DatabaseStoredObjectState,
    val bytes: Long,
    val contentSha256Base64Url: String?,
) {
    override fun toString(): String = "DatabaseStoredObjectExportRow(kind=$kind,state=$state,bytes=$bytes)"
}
