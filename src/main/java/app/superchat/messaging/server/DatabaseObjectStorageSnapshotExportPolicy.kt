/*
 * Checks a database export batch against configured authority and limits, then either denies it
 * with one reason or turns it into a snapshot with its own digest. The config is read once, at
 * construction. project checks in a fixed order: request authority, batch binding, batch metadata,
 * key fingerprint revision, row count, then each row. The first failure decides the deny reason.
 * Rows that pass become expectations.
 */
package app.superchat.messaging.server

internal class DatabaseObjectStorageSnapshotExportPolicy(
    config: DatabaseObjectStorageSnapshotExportConfig = DatabaseObjectStorageSnapshotExportConfig(),
) {
    private val enabled = config.enabled
    /**
     * Turning the list into a set drops duplicate tenant ids. An empty list puts every request
     * outside authority while the policy is enabled.
     */
    private val tenantIds = config.tenantIds.toSet()
    private val expectedSchemaRevision = config.expectedSchemaRevision
    private val maximumRows = config.maximumRows
    private val maximumTotalBytes = config.maximumTotalBytes

    fun project(
        request: DatabaseObjectStorageSnapshotRequest,
        batch: DatabaseStoredObjectExportBatch,
    ): DatabaseObjectStorageSnapshotExportDecision {
        if (!enabled) return DatabaseObjectStorageSnapshotExportDecision.Disabled
        val selection = request.selection
        val scope = selection.scope
        if (
            scope.tenantId !in tenantIds ||
            selection.resource != CapacityPoolResource.S3
        ) {
            return denied(DatabaseObjectStorageSnapshotExportDenyReason.OUTSIDE_AUTHORITY)
        }
        // The binding is rebuilt from the selection and the bucket name, so the request's digest
        // and the batch's digest must both equal this recomputed value.
        val expectedBinding = ObjectStorageSnapshotBinding.from(selection, request.bucketName)
            .authorityBindingDigest()
        if (
            request.authorityBindingDigest != expectedBinding ||
            batch.authorityBindingDigest != expectedBinding
        ) {
            return denied(DatabaseObjectStorageSnapshotExportDenyReason.OUTSIDE_AUTHORITY)
        }
        // The recovery point time must be positive and the watermark non-negative. A batch flagged
        // incomplete is rejected here, which is why the snapshot below can always set complete to
        // true.
        if (
            batch.recoveryPointEpochSeconds <= 0 ||
            !ProviderDigest.matches(batch.recoveryPointDigest) ||
            batch.sourceWatermark < 0 ||
            batch.schemaRevision != expectedSchemaRevision ||
            batch.isolation != DatabaseSnapshotIsolation.REPEATABLE_READ ||
            !batch.complete
        ) {
            return denied(DatabaseObjectStorageSnapshotExportDenyReason.EXPORT_INVALID)
        }
        // Only key fingerprint revision 1 is accepted.
        if (batch.keyFingerprintRevision != 1L) {
            return denied(DatabaseObjectStorageSnapshotExportDenyReason.KEY_FINGERPRINT_REVISION_MISMATCH)
        }
        // An empty rows list passes and yields a Ready snapshot with no expectations.
        if (batch.rows.size > maximumRows) {
            return denied(DatabaseObjectStorageSnapshotExportDenyReason.ROW_LIMIT_EXCEEDED)
        }

        var totalBytes = 0L
        val keys = mutableSetOf<Pair<StoredObjectKind, String>>()
        // map is inline, so each return inside the lambda leaves project itself. The first failing
        // row decides the reason, and later rows go unchecked.
        val exported = batch.rows.map { row ->
            if (
                row.tenantId != scope.tenantId ||
                row.spaceId != scope.spaceId ||
                row.poolId != selection.poolId.value
            ) {
                return denied(DatabaseObjectStorageSnapshotExportDenyReason.OWNERSHIP_MISMATCH)
            }
            // Byte counts are checked for being non-negative here, before the byte limit below
            // relies on them.
            if (
                !ProviderDigest.matches(row.keyFingerprintSha256) ||
                row.bytes < 0 ||
                !row.state.accepts(row.kind)
            ) {
                return denied(DatabaseObjectStorageSnapshotExportDenyReason.EXPORT_INVALID)
            }
            val digest = row.contentSha256Base64Url
            if (digest == null || !ProvenanceBase64UrlDigest.matches(digest)) {
                return denied(DatabaseObjectStorageSnapshotExportDenyReason.DIGEST_REQUIRED)
            }
            // Uniqueness is by kind plus fingerprint, so one fingerprint may appear once per kind.
            if (!keys.add(row.kind to row.keyFingerprintSha256)) {
                return denied(DatabaseObjectStorageSnapshotExportDenyReason.DUPLICATE_OBJECT)
            }
            // The row is compared with the remaining budget rather than added to the total first,
            // so no sum is formed. For example, with limit 100 and total 70, a 40-byte row gives
            // 40 > 30 and is denied.
            if (row.bytes > maximumTotalBytes - totalBytes) {
                return denied(DatabaseObjectStorageSnapshotExportDenyReason.BYTE_LIMIT_EXCEEDED)
            }
            totalBytes += row.bytes
            DatabaseStoredObjectExpectation(
                keyFingerprintSha256 = row.keyFingerprintSha256,
                kind = row.kind,
                state = row.state,
                bytes = row.bytes,
                contentSha256Base64Url = digest,
            )
        }
        // Placeholder digest; replaced below by the digest computed over the snapshot.
        val unsigned = DatabaseStoredObjectSnapshot(
            authorityBindingDigest = expectedBinding,
            recoveryPointEpochSeconds = batch.recoveryPointEpochSeconds,
            recoveryPointDigest = batch.recoveryPointDigest,
            sourceWatermark = batch.sourceWatermark,
            schemaRevision = batch.schemaRevision,
            isolation = batch.isolation,
            complete = true,
            expectations = exported,
            canonicalDigest = "0".repeat(64),
            keyFingerprintRevision = batch.keyFingerprintRevision,
        )
        return DatabaseObjectStorageSnapshotExportDecision.Ready(
            unsigned.copy(canonicalDigest = unsigned.computedCanonicalDigest()),
        )
    }

    private fun denied(
        reason: DatabaseObjectStorageSnapshotExportDenyReason,
    ): DatabaseObjectStorageSnapshotExportDecision.Denied =
        DatabaseObjectStorageSnapshotExportDecision.Denied(reason)
}

/**
 * Attachment bodies and thumbnails must be READY, and privacy exports must be EXPORTED. A mismatch
 * makes the row EXPORT_INVALID.
 */
private fun DatabaseStoredObjectState.accepts(kind: StoredObjectKind): Boolean =
    when (kind) {
        StoredObjectKind.ATTACHMENT_BODY,
        StoredObjectKind.ATTACHMENT_THUMBNAIL,
        -> this == DatabaseStoredObjectState.READY
        StoredObjectKind.PRIVACY_EXPORT -> this == DatabaseStoredObjectState.EXPORTED
    }
