/*
 * Decides whether a tenant's capacity-pool selection is backed by a provider object-inventory
 * snapshot. The config is read once at construction into private fields. collect runs a fixed
 * gate: the enabled flag, then tenant admission, then exactly one matching binding, then a
 * non-negative clock. Only after that does it build a tenant-scoped request, read the snapshot
 * under a timeout and hand it to the policy. The policy gives the final decision.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

class ObjectInventoryProviderAuthorityAdapter(
    config: ObjectInventoryAuthorityConfig = ObjectInventoryAuthorityConfig(),
    private val provider: ObjectInventoryProviderPort,
    private val providerTimeoutMillis: Long = 30_000L,
) {
    /**
     * When false, collect returns Disabled before any tenant or binding check and never calls the
     * provider.
     */
    private val enabled = config.enabled
    private val admittedTenantIds = config.tenantIds.toSet()
    private val bindings = config.bindings.toList()
    private val maximumScanDurationSeconds = config.maximumScanDurationSeconds
    private val maximumPages = config.maximumPages
    private val maximumObservations = config.maximumObservations
    private val maximumTotalBytes = config.maximumTotalBytes
    private val policy = ObjectInventoryAuthorityPolicy(config)

    init {
        // Limits the provider timeout to 1 ms through 5 minutes; a value of 0 or 300_001 makes
        // construction throw IllegalArgumentException.
        require(providerTimeoutMillis in 1L..300_000L) {
            "object_inventory_provider_timeout_invalid"
        }
    }

    suspend fun collect(
        selection: ProfileCapacityPoolSelection,
        nowEpochSeconds: Long,
    ): ObjectInventoryAuthorityDecision {
        return when {
            !enabled -> ObjectInventoryAuthorityDecision.Disabled
            selection.scope.tenantId !in admittedTenantIds ->
                denied(ObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
            else -> {
                // Exactly one binding has to match; none or several means no authority.
                val binding = bindings.singleOrNull { it.matches(selection) }
                when {
                    binding == null ->
                        denied(ObjectInventoryDenyReason.OUTSIDE_AUTHORITY)
                    // Runs only after a binding has matched, so an unbound selection reports
                    // OUTSIDE_AUTHORITY even when the clock is negative.
                    nowEpochSeconds < 0L ->
                        denied(ObjectInventoryDenyReason.SNAPSHOT_INVALID)
                    else -> {
                        val tenantId = selection.scope.tenantId
                        // The object and thumbnail prefixes come from the tenant id; tenant "t1"
                        // gives "attachments/t1/" and "attachment-thumbnails/t1/".
                        val request = ObjectInventoryProviderRequest(
                            bucketName = binding.bucketName,
                            inventoryScopePrefix = binding.exactPrefix,
                            objectPrefix = "attachments/$tenantId/",
                            thumbnailPrefix = "attachment-thumbnails/$tenantId/",
                            requestedAtEpochSeconds = nowEpochSeconds,
                            maximumScanDurationSeconds = maximumScanDurationSeconds,
                            maximumPages = maximumPages,
                            maximumObservations = maximumObservations,
                            maximumTotalBytes = maximumTotalBytes,
                        )
                        // TimeoutCancellationException is itself a CancellationException, so it
                        // must be caught first. Other cancellations are rethrown so coroutine
                        // cancellation propagates rather than being reported as
                        // PROVIDER_UNAVAILABLE.
                        val snapshot = try {
                            withTimeout(providerTimeoutMillis) {
                                provider.readVersionedSnapshot(request)
                            }
                        } catch (_: TimeoutCancellationException) {
                            // Returns from collect directly, skipping policy validation.
                            return denied(ObjectInventoryDenyReason.PROVIDER_TIMEOUT)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            return denied(ObjectInventoryDenyReason.PROVIDER_UNAVAILABLE)
                        }
                        policy.validate(selection, snapshot, nowEpochSeconds)
                    }
                }
            }
        }
    }

    private fun denied(reason: ObjectInventoryDenyReason): ObjectInventoryAuthorityDecision.Denied =
        ObjectInventoryAuthorityDecision.Denied(reason)
}
