/*
 * Checks whether a provider object-storage snapshot and a database stored-object snapshot may be
 * compared for a profile capacity pool selection, and compares them key by key. The configuration
 * is copied into private fields when the policy is built. preauthorizedBinding finds the one
 * binding for a selection whose tenant is listed. validateDatabaseSnapshotForHandoff checks a
 * database snapshot alone against an expected binding digest. reconcile runs the same database
 * checks plus provider checks, then counts mismatches into a Ready report. Each check returns the
 * first deny reason it finds, so the order of the checks decides which reason a caller sees.
 */
package app.superchat.messaging.server

class ObjectStorageSnapshotReconciliationPolicy(
    config: ObjectStorageSnapshotReconciliationConfig = ObjectStorageSnapshotReconciliationConfig(),
) {
    private val enabled = config.enabled
    /**
     * Tenant ids are held as a set for the membership test in preauthorizedBinding, so duplicate
     * ids in the configuration collapse.
     */
    private val tenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val maximumObservations = config.maximumObservationsPerSnapshot
    private val maximumTotalBytes = config.maximumTotalBytesPerSnapshot
    private val maximumReportedMismatches = config.maximumReportedMismatches

    internal val isEnabled: Boolean get() = enabled

    /**
     * Returns null when the tenant is not listed, or when no binding or more than one binding
     * matches, because singleOrNull yields null in both cases. An ambiguous configuration
     * therefore authorizes nothing.
     */
    internal fun preauthorizedBinding(selection: ProfileCapacityPoolSelection): ObjectStorageSnapshotBinding? {
        if (selection.scope.tenantId !in tenantIds) return null
        return bindings.singleOrNull { it.matches(selection) }
    }

    /**
     * Runs the checks in this order: binding digest, recovery point, completeness, observation
     * count, metadata, expectations. It returns the first failure, and null means the snapshot
     * passed. Unlike reconcile, it does not look at the enabled flag or the tenant list.
     */
    internal fun validateDatabaseSnapshotForHandoff(
        expectedBindingDigest: String,
        database: DatabaseStoredObjectSnapshot,
    ): ObjectStorageSnapshotDenyReason? {
        if (database.authorityBindingDigest != expectedBindingDigest) {
            return ObjectStorageSnapshotDenyReason.SNAPSHOT_BINDING_MISMATCH
        }
        if (database.recoveryPointEpochSeconds <= 0L ||
            !ProviderDigest.matches(database.recoveryPointDigest)
        ) {
            return ObjectStorageSnapshotDenyReason.RECOVERY_POINT_MISMATCH
        }
        if (!database.complete) return ObjectStorageSnapshotDenyReason.INCOMPLETE
        // The size limit is checked before the per-expectation loop, so an oversized list is
        // rejected without walking it.
        if (database.expectations.size > maximumObservations) {
            return ObjectStorageSnapshotDenyReason.OBSERVATION_LIMIT_EXCEEDED
        }
        validateDatabaseMetadata(database)?.let { return it }
        return validateDatabaseExpectations(database)
    }

    private fun validateDatabaseMetadata(
        database: DatabaseStoredObjectSnapshot,
    ): ObjectStorageSnapshotDenyReason? {
        // The key fingerprint revision must be exactly 1 and the isolation must be
        // REPEATABLE_READ. The canonical digest must pass ProviderDigest.matches and also equal
        // the value the snapshot computes for itself.
        if (database.sourceWatermark < 0 ||
            database.schemaRevision <= 0L ||
            database.keyFingerprintRevision != 1L ||
            database.isolation != DatabaseSnapshotIsolation.REPEATABLE_READ ||
            !ProviderDigest.matches(database.canonicalDigest) ||
            database.canonicalDigest != database.computedCanonicalDigest()
        ) {
            return ObjectStorageSnapshotDenyReason.DATABASE_SNAPSHOT_INVALID
        }
        return null
    }

    private fun validateDatabaseExpectations(database: DatabaseStoredObjectSnapshot): ObjectStorageSnapshotDenyReason? {
        // A key combines the fingerprint with the kind, so the same fingerprint under two kinds
        // counts as two distinct objects.
        val keys = mutableSetOf<ObjectStorageKey>()
        var databaseBytes = 0L
        for (expectation in database.expectations) {
            if (!expectation.isValid()) return ObjectStorageSnapshotDenyReason.DATABASE_SNAPSHOT_INVALID
            if (!keys.add(ObjectStorageKey(expectation.keyFingerprintSha256, expectation.kind))) {
                return ObjectStorageSnapshotDenyReason.DUPLICATE_OBJECT
            }
            // Comparing each size against the remaining budget, instead of adding first, keeps the
            // running sum from overflowing. Example: with a limit of 100 and 70 already counted,
            // an expectation of 40 exceeds the remaining 30 and is denied, while one of exactly 30
            // passes.
            if (expectation.bytes > maximumTotalBytes - databaseBytes) {
                return ObjectStorageSnapshotDenyReason.BYTE_LIMIT_EXCEEDED
            }
            databaseBytes += expectation.bytes
        }
        return null
    }

    internal fun reconcile(
        selection: ProfileCapacityPoolSelection,
        provider: ProviderStoredObjectSnapshot,
        database: DatabaseStoredObjectSnapshot,
    ): ObjectStorageSnapshotReconciliationDecision {
        // Disabled is returned before any authorization check, so a disabled policy never yields
        // Denied.
        if (!enabled) return ObjectStorageSnapshotReconciliationDecision.Disabled
        val binding = preauthorizedBinding(selection) ?: return denied(
            ObjectStorageSnapshotDenyReason.OUTSIDE_AUTHORITY,
        )
        val expectedBindingDigest = binding.authorityBindingDigest()
        // Both snapshots must carry the digest of the binding preauthorized for this selection;
        // agreeing only with each other is not enough.
        if (provider.authorityBindingDigest != expectedBindingDigest ||
            database.authorityBindingDigest != expectedBindingDigest
        ) return denied(ObjectStorageSnapshotDenyReason.SNAPSHOT_BINDING_MISMATCH)

        // Both epochs must be positive and equal. The provider digest must pass
        // ProviderDigest.matches and equal the database digest.
        if (provider.recoveryPointEpochSeconds <= 0L ||
            database.recoveryPointEpochSeconds <= 0L ||
            provider.recoveryPointEpochSeconds != database.recoveryPointEpochSeconds ||
            !ProviderDigest.matches(provider.recoveryPointDigest) ||
            provider.recoveryPointDigest != database.recoveryPointDigest
        ) return denied(ObjectStorageSnapshotDenyReason.RECOVERY_POINT_MISMATCH)
        if (!provider.complete || !database.complete) return denied(ObjectStorageSnapshotDenyReason.INCOMPLETE)
        if (provider.observations.size > maximumObservations ||
            database.expectations.size > maximumObservations
        ) return denied(ObjectStorageSnapshotDenyReason.OBSERVATION_LIMIT_EXCEEDED)
        if (!ProviderDigest.matches(provider.immutableCheckpointDigest) ||
            provider.keyFingerprintRevision != 1L
        ) return denied(ObjectStorageSnapshotDenyReason.PROVIDER_SNAPSHOT_INVALID)
        validateDatabaseMetadata(database)?.let { return denied(it) }

        val providerByKey = mutableMapOf<ObjectStorageKey, ProviderStoredObjectObservation>()
        var providerBytes = 0L
        for (observation in provider.observations) {
            if (!observation.isValid()) return denied(ObjectStorageSnapshotDenyReason.PROVIDER_SNAPSHOT_INVALID)
            val key = ObjectStorageKey(observation.keyFingerprintSha256, observation.kind)
            // put returns the previous value for the key, so a non-null result means a second
            // observation had the same key.
            if (providerByKey.put(key, observation) != null) {
                return denied(ObjectStorageSnapshotDenyReason.DUPLICATE_OBJECT)
            }
            // Delete markers stay in the map so that duplicates among them are still caught, but
            // they add no bytes. Later steps treat them as absent objects.
            if (!observation.deleteMarker) {
                if (observation.bytes > maximumTotalBytes - providerBytes) {
                    return denied(ObjectStorageSnapshotDenyReason.BYTE_LIMIT_EXCEEDED)
                }
                providerBytes += observation.bytes
            }
        }
        // Database expectations are checked only after the provider loop, so a provider duplicate
        // or byte overflow is reported ahead of a database one.
        validateDatabaseExpectations(database)?.let { return denied(it) }

        val databaseByKey = mutableMapOf<ObjectStorageKey, DatabaseStoredObjectExpectation>()
        var databaseBytes = 0L
        // No checks are needed here: validateDatabaseExpectations has already rejected invalid
        // entries, duplicates and byte overflow. So this map holds every expectation, and
        // databaseBytes stays within maximumTotalBytes.
        for (expectation in database.expectations) {
            val key = ObjectStorageKey(expectation.keyFingerprintSha256, expectation.kind)
            databaseByKey[key] = expectation
            databaseBytes += expectation.bytes
        }

        var missing = 0
        var orphan = 0
        var sizes = 0
        var digests = 0
        var unavailable = 0
        val reported = ArrayList<ObjectStorageMismatch>()
        // Every mismatch is counted; only the first maximumReportedMismatches are listed.
        fun mismatch(key: ObjectStorageKey, kind: ObjectStorageMismatchKind) {
            when (kind) {
                ObjectStorageMismatchKind.MISSING_IN_PROVIDER -> missing += 1
                ObjectStorageMismatchKind.ORPHAN_IN_PROVIDER -> orphan += 1
                ObjectStorageMismatchKind.SIZE_MISMATCH -> sizes += 1
                ObjectStorageMismatchKind.DIGEST_MISMATCH -> digests += 1
                ObjectStorageMismatchKind.DIGEST_UNAVAILABLE -> unavailable += 1
            }
            if (reported.size < maximumReportedMismatches) {
                reported += ObjectStorageMismatch(key.fingerprint, key.kind, kind)
            }
        }

        // A key that is absent or delete-marked in the provider counts only as
        // MISSING_IN_PROVIDER. Otherwise size and digest are checked separately, so a single key
        // with a wrong size and a different digest adds one SIZE_MISMATCH and one DIGEST_MISMATCH.
        for ((key, expectation) in databaseByKey) {
            val observation = providerByKey[key]
            if (observation == null || observation.deleteMarker) {
                mismatch(key, ObjectStorageMismatchKind.MISSING_IN_PROVIDER)
            } else {
                if (observation.bytes != expectation.bytes) {
                    mismatch(key, ObjectStorageMismatchKind.SIZE_MISMATCH)
                }
                val expectedDigest = expectation.contentSha256Base64Url
                // A digest that is unavailable on either side counts as DIGEST_UNAVAILABLE rather
                // than DIGEST_MISMATCH. The provider's digest state is checked first, so a missing
                // expected digest is never counted twice.
                if (observation.digestState == StoredObjectDigestState.DIGEST_UNAVAILABLE) {
                    mismatch(key, ObjectStorageMismatchKind.DIGEST_UNAVAILABLE)
                } else if (expectedDigest == null) {
                    mismatch(key, ObjectStorageMismatchKind.DIGEST_UNAVAILABLE)
                } else if (observation.contentSha256Base64Url != expectedDigest) {
                    mismatch(key, ObjectStorageMismatchKind.DIGEST_MISMATCH)
                }
            }
        }
        // Orphans are live provider objects with no expectation. Delete markers for unknown keys
        // are ignored.
        for ((key, observation) in providerByKey) {
            if (!observation.deleteMarker && key !in databaseByKey) {
                mismatch(key, ObjectStorageMismatchKind.ORPHAN_IN_PROVIDER)
            }
        }
        // reportTruncated is true when more mismatches were counted than listed.
        val total = missing + orphan + sizes + digests + unavailable
        return ObjectStorageSnapshotReconciliationDecision.Ready(
            ObjectStorageReconciliationReport(
                expectedObjectCount = databaseByKey.size,
                observedObjectCount = providerByKey.values.count { !it.deleteMarker },
                expectedBytes = databaseBytes,
                observedBytes = providerBytes,
                missingCount = missing,
                orphanCount = orphan,
                sizeMismatchCount = sizes,
                digestMismatchCount = digests,
                digestUnavailableCount = unavailable,
                reportedMismatchCount = reported.size,
                reportTruncated = total > reported.size,
                mismatches = reported.toList(),
            ),
        )
    }

    private fun denied(reason: ObjectStorageSnapshotDenyReason) =
        ObjectStorageSnapshotReconciliationDecision.Denied(reason)
}
