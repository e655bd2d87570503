/*
 * Decides whether a provider object-inventory snapshot can be trusted for a capacity-pool
 * selection, and returns Disabled, Denied with a reason, or Ready with totals. Config values are
 * read into fields when the object is built. validate then checks, in a fixed order: tenant
 * admission, a single matching binding, scan timing and freshness, and consistency. It then walks
 * the pages, checking bucket, prefix, version digest, ordinal and the continuation chain while it
 * sums observations. The first failed check returns at once, so the reason given is the earliest
 * rule broken.
 */
package app.superchat.messaging.server

class ObjectInventoryAuthorityPolicy(
    config: ObjectInventoryAuthorityConfig = ObjectInventoryAuthorityConfig(),
) {
    private val enabled = config.enabled
    /**
     * Held as a set so the tenant check is a membership test, and duplicate tenant ids in the
     * config collapse into one.
     */
    private val admittedTenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val maximumFreshnessSeconds = config.maximumFreshnessSeconds
    private val maximumScanDurationSeconds = config.maximumScanDurationSeconds
    private val maximumPages = config.maximumPages
    private val maximumObservations = config.maximumObservations
    private val maximumTotalBytes = config.maximumTotalBytes

    fun validate(
        selection: ProfileCapacityPoolSelection,
        snapshot: ProviderObjectInventorySnapshot,
        nowEpochSeconds: Long,
    ): ObjectInventoryAuthorityDecision {
        if (!enabled) return ObjectInventoryAuthorityDecision.Disabled
        val tenantId = selection.scope.tenantId
        if (tenantId !in admittedTenantIds) {
            return denied(ObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
        }
        // Exactly one binding must match; none or several means no authority.
        val binding =
            bindings.singleOrNull { it.matches(selection) }
                ?: return denied(ObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
        // Timing rules: the start must not be negative, completion must not come before the start,
        // now must not come before completion, and the scan must fit the duration limit. For
        // example, a scan started at 100 and completed at 4000 has a duration of 3900, which a
        // 3600 limit rejects as SNAPSHOT_INVALID.
        if (snapshot.startedAtEpochSeconds < 0 ||
            snapshot.completedAtEpochSeconds < snapshot.startedAtEpochSeconds ||
            nowEpochSeconds < snapshot.completedAtEpochSeconds ||
            snapshot.completedAtEpochSeconds - snapshot.startedAtEpochSeconds > maximumScanDurationSeconds
        ) {
            return denied(ObjectInventoryDenyReason.SNAPSHOT_INVALID)
        }
        // Age is measured from completion and cannot be negative, because the check above already
        // requires now to be at or after completion. For example, completion at 1000 and now at
        // 1901 gives an age of 901, which a 900 limit rejects as stale.
        if (nowEpochSeconds - snapshot.completedAtEpochSeconds > maximumFreshnessSeconds) {
            return denied(ObjectInventoryDenyReason.SNAPSHOT_STALE)
        }
        if (snapshot.consistency != ProviderInventoryConsistency.POINT_IN_TIME_COMPLETE) {
            return denied(ObjectInventoryDenyReason.CONSISTENCY_INSUFFICIENT)
        }
        if (snapshot.pages.isEmpty()) return denied(ObjectInventoryDenyReason.INCOMPLETE)
        if (snapshot.pages.size > maximumPages) return denied(ObjectInventoryDenyReason.PAGE_LIMIT_EXCEEDED)
        // The first page's version digest sets the value that every later page must equal.
        val snapshotVersion = snapshot.pages.first().snapshotVersionDigest
        if (!snapshotVersion.matches(ProviderDigest)) return denied(ObjectInventoryDenyReason.SNAPSHOT_INVALID)
        val seenObservations = mutableSetOf<String>()
        val seenContinuations = mutableSetOf<String>()
        // Holds the continuation digest the next page must present as incoming. It starts as null,
        // so page 0 must have no incoming digest.
        var expectedIncoming: String? = null
        var observationCount = 0
        var objectObservations = 0
        var thumbnailObservations = 0
        var objectBytes = 0L
        // Each page's ordinal must equal its list index, so pages must arrive in order starting at
        // 0.
        snapshot.pages.forEachIndexed { index, page ->
            if (page.bucketName != binding.bucketName ||
                page.exactPrefix != binding.exactPrefix ||
                page.snapshotVersionDigest != snapshotVersion ||
                page.ordinal != index
            ) {
                return denied(ObjectInventoryDenyReason.PAGE_MISMATCH)
            }
            if (page.truncated) return denied(ObjectInventoryDenyReason.TRUNCATED)
            if (page.incomingContinuationDigest != expectedIncoming) {
                return denied(ObjectInventoryDenyReason.CONTINUATION_INVALID)
            }
            page.incomingContinuationDigest?.let { digest ->
                if (!digest.matches(ProviderDigest)) {
                    return denied(ObjectInventoryDenyReason.CONTINUATION_INVALID)
                }
            }
            // Every page except the last must be incomplete and name a well-formed next digest not
            // seen before. The seen set rejects a repeated digest, which would otherwise let the
            // chain loop. The last page must be complete and have no next digest.
            if (index != snapshot.pages.lastIndex) {
                val continuation = page.nextContinuationDigest
                if (page.complete ||
                    continuation == null ||
                    !continuation.matches(ProviderDigest) ||
                    !seenContinuations.add(continuation)
                ) {
                    return denied(ObjectInventoryDenyReason.CONTINUATION_INVALID)
                }
                expectedIncoming = continuation
            } else if (!page.complete || page.nextContinuationDigest != null) {
                return denied(ObjectInventoryDenyReason.INCOMPLETE)
            }
            page.observations.forEach { observation ->
                if (!observation.fingerprint.matches(ProviderDigest)) {
                    return denied(ObjectInventoryDenyReason.OBSERVATION_INVALID)
                }
                // Fingerprints must be unique across the whole snapshot, not only within one page.
                if (!seenObservations.add(observation.fingerprint)) {
                    return denied(ObjectInventoryDenyReason.DUPLICATE_OBSERVATION)
                }
                observationCount += 1
                if (observationCount > maximumObservations) {
                    return denied(ObjectInventoryDenyReason.OBSERVATION_LIMIT_EXCEEDED)
                }
                // Each size is compared with the remaining headroom instead of adding first, so
                // the total never passes the maximum and cannot overflow. For example, with a
                // maximum of 100 and 90 already counted, an observation of 11 exceeds the headroom
                // of 10 and is denied. Thumbnail sizes count toward objectBytes too.
                if (observation.serverObservedBytes < 0 ||
                    observation.serverObservedBytes > maximumTotalBytes - objectBytes
                ) {
                    return denied(ObjectInventoryDenyReason.BYTE_LIMIT_EXCEEDED)
                }
                objectBytes += observation.serverObservedBytes
                when (observation.kind) {
                    ProviderInventoryObjectKind.OBJECT -> objectObservations += 1
                    ProviderInventoryObjectKind.THUMBNAIL -> thumbnailObservations += 1
                }
            }
        }
        // Ready carries the byte and kind totals, the snapshot completion time, the matched
        // binding's scope and the version digest.
        return ObjectInventoryAuthorityDecision.Ready(
            objectBytes,
            objectObservations,
            thumbnailObservations,
            snapshot.completedAtEpochSeconds,
            binding.scope,
            snapshotVersion,
        )
    }

    private fun denied(reason: ObjectInventoryDenyReason) = ObjectInventoryAuthorityDecision.Denied(reason)
}
