/*
 * Keeps short-lived startup resume handoffs in memory, one record per scope key, and only for
 * tenants in the configured cohort. The issuing session offers a handoff. A different session can
 * then consume it once, or the issuing session can revoke it. A record's status only moves from
 * ACTIVE to CONSUMED or REVOKED. Every operation runs under one mutex and reads the clock from
 * authorityEpochSeconds, and it denies the request when that reading is not positive.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryProfileStartupResumeHandoffStore(
    config: InMemoryProfileStartupResumeHandoffStoreConfig = InMemoryProfileStartupResumeHandoffStoreConfig(),
    private val authorityEpochSeconds: () -> Long,
) : ProfileStartupResumeHandoffStore {
    private val enabled = config.enabled
    private val tenantCohort = config.tenantCohort.toSet()
    private val maximumRecords = config.maximumRecords
    private val mutex = Mutex()
    /**
     * The map is only touched inside mutex.withLock, and consume and revoke change a record's
     * status in place.
     */
    private val records = mutableMapOf<ScopeKey, Record>()

    override suspend fun offer(
        request: ProfileStartupResumeHandoffOfferRequest,
    ): ProfileStartupResumeHandoffOfferResult = mutex.withLock {
        // The cohort check runs before validation, so an out-of-cohort tenant gets DISABLED even
        // when its request is invalid.
        if (!enabled || request.tenantId !in tenantCohort) {
            return@withLock ProfileStartupResumeHandoffOfferResult.DISABLED
        }
        // The TTL must lie within 1 to 300 seconds inclusive, so a TTL of 0 or 301 is DENIED.
        if (!request.isValid() || request.ttlSeconds !in 1L..300L) {
            return@withLock ProfileStartupResumeHandoffOfferResult.DENIED
        }
        val now = authorityEpochSeconds().takeIf { it > 0 }
            ?: return@withLock ProfileStartupResumeHandoffOfferResult.DENIED
        val expiresAtEpochSeconds = now.addExactOrNull(request.ttlSeconds)
            ?: return@withLock ProfileStartupResumeHandoffOfferResult.DENIED
        val evidence = request.toEvidence()
        val key = request.scopeKey()
        // The request's own key is skipped here so that its record can still be checked below for
        // a conflict or a replay.
        removeExpiredBefore(now, except = key)
        val existing = records[key]
        // Offering the same evidence twice within the TTL returns STORED and then REPLAY. A
        // different state under a live key returns CONFLICT.
        if (existing != null && now < existing.expiresAtEpochSeconds) {
            if (!existing.evidence.sameExactState(evidence)) {
                return@withLock ProfileStartupResumeHandoffOfferResult.CONFLICT
            }
            return@withLock when (existing.status) {
                RecordStatus.ACTIVE -> ProfileStartupResumeHandoffOfferResult.REPLAY
                RecordStatus.CONSUMED,
                RecordStatus.REVOKED,
                -> ProfileStartupResumeHandoffOfferResult.CLOSED
            }
        }
        // An expired record under this key is dropped before the capacity check, so replacing it
        // never counts against the cap.
        if (existing != null) {
            records.remove(key)
        }
        // With maximumRecords 2 and two live records under other keys, the offer returns
        // CAPACITY_EXCEEDED and stores nothing.
        if (records.size >= maximumRecords) {
            return@withLock ProfileStartupResumeHandoffOfferResult.CAPACITY_EXCEEDED
        }
        records[key] = Record(evidence, expiresAtEpochSeconds, RecordStatus.ACTIVE)
        ProfileStartupResumeHandoffOfferResult.STORED
    }

    override suspend fun consume(
        request: ProfileStartupResumeHandoffConsumeRequest,
    ): ProfileStartupResumeHandoffConsumeResult = mutex.withLock {
        if (!enabled || request.tenantId !in tenantCohort) {
            return@withLock ProfileStartupResumeHandoffConsumeResult.Disabled
        }
        if (!request.isValid()) {
            return@withLock ProfileStartupResumeHandoffConsumeResult.Denied
        }
        val now = authorityEpochSeconds().takeIf { it > 0 }
            ?: return@withLock ProfileStartupResumeHandoffConsumeResult.Denied
        val record = records[request.scopeKey()]
            ?: return@withLock ProfileStartupResumeHandoffConsumeResult.Missing
        // Expiry is inclusive. An offer at 1000 with TTL 60 expires at 1060, so a consume at 1060
        // gets Expired and the record is removed.
        if (now >= record.expiresAtEpochSeconds) {
            records.remove(request.scopeKey())
            return@withLock ProfileStartupResumeHandoffConsumeResult.Expired
        }
        // The issuing session itself may not consume its own handoff.
        if (request.currentSessionBindingDigestSha256 == record.evidence.sessionBindingDigestSha256) {
            return@withLock ProfileStartupResumeHandoffConsumeResult.Denied
        }
        // A second consume gets Replay and a consume after a revoke gets Revoked. Either way the
        // record stays in the map until it expires.
        when (record.status) {
            RecordStatus.ACTIVE -> {
                record.status = RecordStatus.CONSUMED
                ProfileStartupResumeHandoffConsumeResult.Consumed(record.evidence)
            }

            RecordStatus.CONSUMED -> ProfileStartupResumeHandoffConsumeResult.Replay
            RecordStatus.REVOKED -> ProfileStartupResumeHandoffConsumeResult.Revoked
        }
    }

    override suspend fun revoke(
        request: ProfileStartupResumeHandoffRevokeRequest,
    ): ProfileStartupResumeHandoffRevokeResult = mutex.withLock {
        if (!enabled || request.tenantId !in tenantCohort) {
            return@withLock ProfileStartupResumeHandoffRevokeResult.DISABLED
        }
        if (!request.isValid()) {
            return@withLock ProfileStartupResumeHandoffRevokeResult.DENIED
        }
        val now = authorityEpochSeconds().takeIf { it > 0 }
            ?: return@withLock ProfileStartupResumeHandoffRevokeResult.DENIED
        val key = request.scopeKey()
        val record = records[key]
            ?: return@withLock ProfileStartupResumeHandoffRevokeResult.MISSING
        if (now >= record.expiresAtEpochSeconds) {
            records.remove(key)
            return@withLock ProfileStartupResumeHandoffRevokeResult.EXPIRED
        }
        // This check is the reverse of the one in consume: only the session that issued the
        // handoff may revoke it.
        if (request.issuingSessionBindingDigestSha256 != record.evidence.sessionBindingDigestSha256) {
            return@withLock ProfileStartupResumeHandoffRevokeResult.DENIED
        }
        // Revoking after a consume is CONFLICT, and repeating a revoke is REPLAY.
        when (record.status) {
            RecordStatus.ACTIVE -> {
                record.status = RecordStatus.REVOKED
                ProfileStartupResumeHandoffRevokeResult.REVOKED
            }

            RecordStatus.CONSUMED -> ProfileStartupResumeHandoffRevokeResult.CONFLICT
            RecordStatus.REVOKED -> ProfileStartupResumeHandoffRevokeResult.REPLAY
        }
    }

    /**
     * filter collects the expired keys into a separate list before anything is removed, so the map
     * is never changed while it is being iterated.
     */
    private fun removeExpiredBefore(now: Long, except: ScopeKey) {
        records.keys.filter { it != except && now >= records.getValue(it).expiresAtEpochSeconds }
            .forEach { records.remove(it) }
    }

    /**
     * The evidence is compared with sameExactState on offer and supplies the issuing session
     * digest for consume and revoke.
     */
    private data class Record(
        val evidence: ProfileStartupStateResumeEvidence,
        val expiresAtEpochSeconds: Long,
        var status: RecordStatus,
    )

    private enum class RecordStatus {
        ACTIVE,
        CONSUMED,
        REVOKED,
    }
}
