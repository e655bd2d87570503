/*
 * Turns one capacity-pool selection and time bucket into an active-seat usage event and appends it
 * to the ledger. collect checks the config, tenant cohort, resource and catalog count in that
 * order, then asks UsageLedgerPolicy to propose the event; only a Ready decision reaches
 * repository.append. The source event id is a hash over the scope fields and the three timestamps,
 * so identical inputs give the same id.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlin.text.Regex

/**
 * Collects one already-derived active-seat observation for an allow-listed API tenant.
 */
class ActiveSeatUsageCollector(
    private val config: ActiveSeatUsageCollectorConfig = ActiveSeatUsageCollectorConfig(),
    private val repository: UsageLedgerRepository,
) {
    /**
     * Shares the enabled flag and tenant set that collect also checks directly.
     */
    private val policy = UsageLedgerPolicy(config.enabled, config.tenantIds)

    suspend fun collect(
        catalog: PrincipalCatalogSnapshot,
        selection: ProfileCapacityPoolSelection,
        bucketStartEpochSeconds: Long,
        bucketEndEpochSeconds: Long,
        observedAtEpochSeconds: Long,
    ): ActiveSeatUsageCollectionOutcome {
        // The first failing gate wins: a disabled config returns DISABLED even for an unknown
        // tenant, and an empty tenant set makes every enabled call OUTSIDE_COHORT.
        if (!config.enabled) return ActiveSeatUsageCollectionOutcome.DISABLED
        if (selection.scope.tenantId !in config.tenantIds) {
            return ActiveSeatUsageCollectionOutcome.OUTSIDE_COHORT
        }
        // Non-API pools stop here as AUTHORITY_DENIED.
        if (selection.resource != CapacityPoolResource.API) {
            return ActiveSeatUsageCollectionOutcome.AUTHORITY_DENIED
        }
        // A null count returns before the policy or repository is used.
        val quantity = catalog.activeSeatCount(selection)
            ?: return ActiveSeatUsageCollectionOutcome.CATALOG_DENIED
        val authority = UsageScopeAuthority.from(selection)
        val event = when (
            val decision = policy.propose(
                scope = authority,
                kind = UsageKind.ACTIVE_SEAT_SNAPSHOT,
                unit = UsageUnit.COUNT,
                source = UsageSource.MEMBERSHIP_SNAPSHOT,
                sourceEventId = activeSeatSnapshotSourceEventId(
                    authority,
                    bucketStartEpochSeconds,
                    bucketEndEpochSeconds,
                    observedAtEpochSeconds,
                ),
                bucketStartEpochSeconds = bucketStartEpochSeconds,
                bucketEndEpochSeconds = bucketEndEpochSeconds,
                observedAtEpochSeconds = observedAtEpochSeconds,
                quantity = quantity,
            )
        ) {
            UsageLedgerDecision.Disabled -> return ActiveSeatUsageCollectionOutcome.DISABLED
            is UsageLedgerDecision.Denied -> return ActiveSeatUsageCollectionOutcome.POLICY_DENIED
            is UsageLedgerDecision.Ready -> decision.event
        }

        return try {
            val result = repository.append(event)
            val outcome = when (result) {
                is UsageLedgerAppendResult.Denied -> {
                    return ActiveSeatUsageCollectionOutcome.REPOSITORY_DENIED
                }
                is UsageLedgerAppendResult.Accepted -> result.outcome
            }
            when (outcome) {
                UsageLedgerAppendOutcome.APPENDED -> ActiveSeatUsageCollectionOutcome.APPENDED
                UsageLedgerAppendOutcome.REPLAYED -> ActiveSeatUsageCollectionOutcome.REPLAYED
                // An Accepted result carrying DENIED maps the same way as a Denied result.
                UsageLedgerAppendOutcome.DENIED -> ActiveSeatUsageCollectionOutcome.REPOSITORY_DENIED
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming FAILED; this catch must come
            // before the broad Exception catch.
            throw e
        } catch (e: Exception) {
            ActiveSeatUsageCollectionOutcome.FAILED
        }
    }
}

fun activeSeatSnapshotSourceEventId(
  scope: UsageScopeAuthority,
  bucketStartEpochSeconds: Long,
  bucketEndEpochSeconds: Long,
  observedAtEpochSeconds: Long,
): String = SafetyReportPlatformDigest.sha256(
  activeSeatSnapshotDigestInput(
    scope = scope,
    bucketStartEpochSeconds = bucketStartEpochSeconds,
    bucketEndEpochSeconds = bucketEndEpochSeconds,
    observedAtEpochSeconds = observedAtEpochSeconds,
  ).encodeToByteArray(),
)

/**
 * The fields follow a version tag in a fixed order, joined by U+001F; changing their order or
 * adding fields changes every id.
 */
fun activeSeatSnapshotDigestInput(
  scope: UsageScopeAuthority,
  bucketStartEpochSeconds: Long,
  bucketEndEpochSeconds: Long,
  observedAtEpochSeconds: Long,
): String = listOf(
  "active-seat-snapshot-v1",
  scope.tenantId,
  scope.spaceId,
  scope.product.name,
  scope.edition.name,
  scope.deploymentId,
  scope.poolId,
  scope.resource.name,
  scope.policyRevision.toString(),
  scope.topologyRevision.toString(),
  bucketStartEpochSeconds.toString(),
  bucketEndEpochSeconds.toString(),
  observedAtEpochSeconds.toString(),
).joinToString(separator = "\u001f")

/**
 * Tenant ids run 8 to 128 characters, starting with a lowercase letter or digit, then lowercase
 * letters, digits, '_' or '-'; "tenant01" passes, "Tenant01" fails.
 */
val activeSeatTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
