/*
 * Checks a proposed provenance seal against the configured cohort and, if it passes, returns an
 * approved request that carries a computed manifest digest. authorize runs the cheap gate checks
 * first: the enabled flag, the S3 resource, the tenant, a single matching binding, the header
 * values and the row count. It then walks the rows once to validate them, reject duplicates and
 * sum bytes, and only then hashes. The first failed check ends the call with a Denied decision.
 */
package app.superchat.messaging.server

class ObjectStorageProvenanceSealPolicy(
    config: ObjectStorageProvenanceSealConfig = ObjectStorageProvenanceSealConfig(),
) {
    private val enabled = config.enabled
    private val tenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val maximumRows = config.maximumRows
    private val maximumTotalBytes = config.maximumTotalBytes

    fun authorize(
        selection: ProfileCapacityPoolSelection,
        manifestRevision: Long,
        sourceWatermark: Long,
        sealedAtEpochSeconds: Long,
        rows: List<ObjectStorageProvenanceSealRow>,
    ): ObjectStorageProvenanceSealDecision {
        if (!enabled) return ObjectStorageProvenanceSealDecision.Disabled
        if (selection.resource != CapacityPoolResource.S3 ||
            selection.scope.tenantId !in tenantIds
        ) {
            return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.OUTSIDE_AUTHORITY,
            )
        }
        // singleOrNull yields null for zero or several matches, so an ambiguous binding is denied
        // just as a missing one is.
        val binding = bindings.singleOrNull { it.matches(selection) }
            ?: return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.OUTSIDE_AUTHORITY,
            )
        // These bounds (revision above zero, watermark zero or more, sealed time above zero) match
        // the requires in objectStorageProvenanceManifestDigest, so values that pass here don't
        // make it throw.
        if (manifestRevision <= 0L) {
            return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.MANIFEST_REVISION_INVALID,
            )
        }
        if (sourceWatermark < 0L) {
            return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.SOURCE_WATERMARK_INVALID,
            )
        }
        if (sealedAtEpochSeconds <= 0L) {
            return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.SEALED_AT_INVALID,
            )
        }
        // The row count is checked before the loop, so an oversized list is refused without being
        // scanned.
        if (rows.size > maximumRows) {
            return ObjectStorageProvenanceSealDecision.Denied(
                ObjectStorageProvenanceSealDenyReason.ROW_LIMIT_EXCEEDED,
            )
        }
        val digestRows = ArrayList<ObjectStorageProvenanceDigestRow>(rows.size)
        // A row is a duplicate if its kind paired with either its key fingerprint or its source
        // reference digest was already seen. The same fingerprint under another kind is allowed.
        val keys = LinkedHashSet<Pair<StoredObjectKind, String>>()
        val references = LinkedHashSet<Pair<StoredObjectKind, String>>()
        var totalBytes = 0L
        rows.forEach { row ->
            if (!row.isValid()) {
                return ObjectStorageProvenanceSealDecision.Denied(
                    ObjectStorageProvenanceSealDenyReason.ROW_INVALID,
                )
            }
            if (!keys.add(row.kind to row.keyFingerprintSha256) ||
                !references.add(row.kind to row.sourceReferenceDigest)
            ) {
                return ObjectStorageProvenanceSealDecision.Denied(
                    ObjectStorageProvenanceSealDenyReason.DUPLICATE_OBJECT,
                )
            }
            // Comparing against the remaining budget avoids overflowing totalBytes + row.bytes;
            // isValid keeps bytes non-negative. With a limit of 100 and 70 used, a 30-byte row
            // fits exactly and a 31-byte row is denied.
            if (row.bytes > maximumTotalBytes - totalBytes) {
                return ObjectStorageProvenanceSealDecision.Denied(
                    ObjectStorageProvenanceSealDenyReason.BYTE_LIMIT_EXCEEDED,
                )
            }
            totalBytes += row.bytes
            digestRows += row.toDigestRow()
        }
        val authorityDigest = binding.authorityBindingDigest()
        // expectedObjectCount is rows.size, which equals digestRows.size because every accepted
        // row was appended; the digest function requires this.
        val manifestDigest = objectStorageProvenanceManifestDigest(
            authorityBindingDigest = authorityDigest,
            manifestRevision = manifestRevision,
            expectedObjectCount = rows.size,
            expectedTotalBytes = totalBytes,
            sourceWatermark = sourceWatermark,
            sealedAtEpochSeconds = sealedAtEpochSeconds,
            rows = digestRows,
        )
        return ObjectStorageProvenanceSealDecision.Authorized(
            ObjectStorageProvenanceSealRequest(
                selection = selection,
                bucketName = binding.bucketName,
                authorityBindingDigest = authorityDigest,
                manifestRevision = manifestRevision,
                sourceWatermark = sourceWatermark,
                sealedAtEpochSeconds = sealedAtEpochSeconds,
                manifestDigest = manifestDigest,
                rows = rows.toList(),
            ),
        )
    }
}
