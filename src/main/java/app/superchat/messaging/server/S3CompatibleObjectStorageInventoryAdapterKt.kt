/*
 * Turns raw provider inventory entries into validated observations and derives one canonical
 * digest over a snapshot. validatedObservation checks each entry's key against the request prefix
 * for its kind, its length and characters, the version digest, the size, and the digest rules for
 * delete markers and each kind. It returns a record holding the SHA-256 fingerprint of the key
 * instead of the key. canonicalInventoryDigest hashes a header of request and checkpoint fields
 * followed by one row per observation, so the result depends on observation order. fail throws the
 * inventory exception for a deny reason.
 */
@file:JvmName("S3CompatibleObjectStorageInventoryAdapterKt")

package app.superchat.messaging.server

/**
 * Limit on the UTF-8 byte length of a key, not its character count.
 */
private const val MaximumS3KeyBytes = 1_024

private const val HardMaximumObservationsPerPage = 10_000

/** Returns null when the entry fails the key, size or digest checks. */
private fun validatedObservation(
    observation: S3CompatibleObjectInventorySourceObservation,
    request: S3CompatibleObjectInventoryRequest,
): ProviderStoredObjectObservation? {
    // The same UTF-8 bytes serve the length check and the key fingerprint.
    val keyBytes = observation.rawKey.encodeToByteArray()
    val prefix =
        when (observation.kind) {
            StoredObjectKind.ATTACHMENT_BODY -> request.objectPrefix
            StoredObjectKind.ATTACHMENT_THUMBNAIL -> request.thumbnailPrefix
            StoredObjectKind.PRIVACY_EXPORT -> request.privacyExportPrefix
        }
    // A key must be 1 to 1024 bytes, start with its kind's prefix and have at least one character
    // after it, so a key equal to the prefix is rejected.
    if (
        keyBytes.size !in 1..MaximumS3KeyBytes ||
        !observation.rawKey.startsWith(prefix) ||
        observation.rawKey.length == prefix.length
    ) {
        return null
    }
    if (
        observation.rawKey.any { it == '\u0000' } ||
        !ProviderDigest.matches(observation.objectVersionDigest) ||
        observation.bytes < 0L
    ) {
        return null
    }
    // A delete marker must report zero bytes, DIGEST_UNAVAILABLE and no content digest.
    if (
        observation.deleteMarker &&
        (
            observation.bytes != 0L ||
                observation.digestState != StoredObjectDigestState.DIGEST_UNAVAILABLE ||
                observation.contentSha256Base64Url != null
            )
    ) {
        return null
    }
    // Live thumbnails and privacy exports need VERIFIED_SHA256 and a content digest matching
    // ProvenanceBase64UrlDigest.
    if (
        !observation.deleteMarker &&
        observation.kind != StoredObjectKind.ATTACHMENT_BODY &&
        (
            observation.digestState != StoredObjectDigestState.VERIFIED_SHA256 ||
                observation.contentSha256Base64Url?.matches(ProvenanceBase64UrlDigest) != true
            )
    ) {
        return null
    }
    if (
        !observation.deleteMarker &&
        observation.kind == StoredObjectKind.ATTACHMENT_BODY
    ) {
        // A live attachment body may lack a digest but must then carry none; when verified, its
        // digest must match the pattern.
        when (observation.digestState) {
            StoredObjectDigestState.VERIFIED_SHA256 ->
                if (observation.contentSha256Base64Url?.matches(ProvenanceBase64UrlDigest) != true) {
                    return null
                }

            StoredObjectDigestState.DIGEST_UNAVAILABLE ->
                if (observation.contentSha256Base64Url != null) return null
        }
    }
    if (
        (
            observation.kind == StoredObjectKind.ATTACHMENT_THUMBNAIL ||
                observation.kind == StoredObjectKind.PRIVACY_EXPORT
            ) &&
        !observation.deleteMarker &&
        observation.contentSha256Base64Url == null
    ) {
        return null
    }
    return ProviderStoredObjectObservation(
        keyFingerprintSha256 = SafetyReportPlatformDigest.sha256(keyBytes),
        kind = observation.kind,
        objectVersionDigest = observation.objectVersionDigest,
        bytes = observation.bytes,
        digestState = observation.digestState,
        contentSha256Base64Url = observation.contentSha256Base64Url,
        deleteMarker = observation.deleteMarker,
    )
}

private fun canonicalInventoryDigest(
    request: ProviderObjectStorageSnapshotRequest,
    providerCheckpointDigest: String,
    observations: List<ProviderStoredObjectObservation>,
): String {
    // Fields are joined with the unit separator, and the observation count is included, so the
    // header fixes how many rows follow.
    val header =
        listOf(
            "s3-compatible-object-storage-inventory-v1",
            request.authorityBindingDigest,
            request.bucketName,
            request.recoveryPointEpochSeconds.toString(),
            request.recoveryPointDigest,
            request.databaseSourceWatermark.toString(),
            request.databaseSchemaRevision.toString(),
            request.databaseKeyFingerprintRevision.toString(),
            request.databaseCanonicalDigest,
            providerCheckpointDigest,
            observations.size.toString(),
        ).joinToString(separator = "\u001F")
    // One row per observation in list order, joined by newlines; a null content digest is written
    // as DIGEST_UNAVAILABLE.
    val rows =
        observations.joinToString(separator = "\n") { observation ->
            listOf(
                observation.keyFingerprintSha256,
                observation.kind.name,
                observation.objectVersionDigest,
                observation.bytes.toString(),
                observation.digestState.name,
                observation.contentSha256Base64Url ?: "DIGEST_UNAVAILABLE",
                observation.deleteMarker.toString(),
            ).joinToString(separator = "\u001F")
        }
    // With no observations the hashed text is the header followed by a single newline.
    return SafetyReportPlatformDigest.sha256("$header\n$rows".encodeToByteArray())
}

/**
 * Returning Nothing lets callers use fail in expression positions, such as after an elvis
 * operator.
 */
internal fun fail(reason: S3CompatibleObjectInventoryDenyReason): Nothing {
    throw S3CompatibleObjectInventoryException(reason)
}
