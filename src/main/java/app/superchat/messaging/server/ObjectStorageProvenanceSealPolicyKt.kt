/*
 * Computes the canonical manifest digest and supplies the per-row check and conversion that the
 * seal policy applies before calling it. The digest function rechecks its inputs with require,
 * then builds a fixed list of header lines followed by one line per row in sorted order, joins
 * them with newlines and hashes the UTF-8 bytes. The limits and patterns at the end also bound the
 * config's init checks.
 */
package app.superchat.messaging.server

const val ObjectStorageProvenanceKeyFingerprintRevision = 1L

fun objectStorageProvenanceManifestDigest(
    authorityBindingDigest: String,
    manifestRevision: Long,
    expectedObjectCount: Int,
    expectedTotalBytes: Long,
    sourceWatermark: Long,
    sealedAtEpochSeconds: Long,
    rows: List<ObjectStorageProvenanceDigestRow>,
): String {
    require(ProvenanceHexDigest.matches(authorityBindingDigest)) {
        "object_provenance_authority_digest_invalid"
    }
    require(manifestRevision > 0L) { "object_provenance_manifest_revision_invalid" }
    require(expectedObjectCount == rows.size) { "object_provenance_object_count_invalid" }
    require(expectedTotalBytes >= 0L) { "object_provenance_manifest_metadata_invalid" }
    require(sourceWatermark >= 0L) { "object_provenance_manifest_metadata_invalid" }
    require(sealedAtEpochSeconds > 0L) { "object_provenance_manifest_metadata_invalid" }
    val payload = buildList {
        add("sealed-object-storage-manifest-v1")
        add(authorityBindingDigest)
        add(manifestRevision.toString())
        // Because the fingerprint revision is part of the payload, changing that constant changes
        // every manifest digest.
        add(ObjectStorageProvenanceKeyFingerprintRevision.toString())
        add(expectedObjectCount.toString())
        add(expectedTotalBytes.toString())
        add(sourceWatermark.toString())
        add(sealedAtEpochSeconds.toString())
        // Sorting by kind name, then by key fingerprint, makes the digest independent of the order
        // of the input rows.
        rows.sortedWith(
            compareBy<ObjectStorageProvenanceDigestRow> { it.kind.name }
                .thenBy(ObjectStorageProvenanceDigestRow::keyFingerprintSha256),
        ).forEach { row ->
            add(
                listOf(
                    row.sourceReferenceDigest,
                    row.keyFingerprintSha256,
                    row.kind.name,
                    row.state.name,
                    row.bytes.toString(),
                    row.contentSha256Base64Url,
                ).joinToString("\u001f"),
            )
        }
    }
    // Row fields are joined by the unit separator character, and lines by newlines, before the
    // UTF-8 encoding is hashed.
    return SafetyReportPlatformDigest.sha256(
        payload.joinToString("\n").encodeToByteArray(),
    )
}

internal fun ObjectStorageProvenanceSealRow.isValid(): Boolean {
    // Both digests must be 64 lowercase hex characters, the content hash must be 43 URL-safe
    // base64 characters, and bytes must be non-negative.
    if (!ProvenanceHexDigest.matches(sourceReferenceDigest) ||
        !ProvenanceHexDigest.matches(keyFingerprintSha256) ||
        !ProvenanceBase64UrlDigest.matches(contentSha256Base64Url) ||
        bytes < 0L
    ) {
        return false
    }
    // The when has no else branch, so it must list every StoredObjectKind. Attachment kinds need
    // READY and privacy exports need EXPORTED.
    return when (kind) {
        StoredObjectKind.ATTACHMENT_BODY,
        StoredObjectKind.ATTACHMENT_THUMBNAIL,
        -> state == DatabaseStoredObjectState.READY

        StoredObjectKind.PRIVACY_EXPORT -> state == DatabaseStoredObjectState.EXPORTED
    }
}

internal fun ObjectStorageProvenanceSealRow.toDigestRow(): ObjectStorageProvenanceDigestRow =
    ObjectStorageProvenanceDigestRow(
        sourceReferenceDigest = sourceReferenceDigest,
        keyFingerprintSha256 = keyFingerprintSha256,
        kind = kind,
        state = state,
        bytes = bytes,
        contentSha256Base64Url = contentSha256Base64Url,
    )

internal const val MaximumProvenanceTenants = 128
internal const val MaximumProvenanceBindings = 512
internal const val MaximumProvenanceRows = 10_000
/**
 * This is 1 PiB.
 */
internal const val MaximumProvenanceBytes = 1024L * 1024L * 1024L * 1024L * 1024L
/**
 * Tenant ids are 8 to 128 characters of lowercase letters, digits, underscore or hyphen, and start
 * with a letter or digit.
 */
internal val ProvenanceTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
private val ProvenanceHexDigest = Regex("^[a-f0-9]{64}$")
internal val ProvenanceBase64UrlDigest = Regex("^[A-Za-z0-9_-]{43}$")
