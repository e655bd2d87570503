/*
 * Runs a shadow comparison for identities in an enabled tenant cohort. observe checks the config,
 * loads a PrincipalShadowRead from the store, and has the catalog snapshot compare it with the
 * legacy mappings. It then reports the outcome through the recorder. Store failures also go to the
 * operational recorder, and neither recorder can change the returned outcome.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Production shadow wrapper. Only reports comparison outcomes; never owns authorization. */
class PrincipalShadowRuntime(
    private val config: PrincipalShadowRuntimeConfig = PrincipalShadowRuntimeConfig(),
    private val store: PrincipalShadowStore,
    private val recorder: PrincipalShadowOutcomeRecorder = PrincipalShadowOutcomeRecorder {},
    private val operationalRecorder: PrincipalShadowOperationalRecorder =
        PrincipalShadowOperationalRecorder {},
) {
    /**
     * Returns the recorded comparison outcome, or null when the identity is outside
     * the enabled tenant cohort.
     */
    suspend fun observe(identity: MessagingIdentity): PrincipalShadowOutcome? {
        // Identities outside the cohort return null and record nothing.
        if (!accepts(identity)) return null
        // Without an external reference, the store is never queried.
        val reference = identity.externalIdentityReferenceOrNull()
            ?: return record(PrincipalShadowOutcome.EXTERNAL_AUTHORITY_MISSING)
        // Cancellation is rethrown. Any other exception, including a request rejected by
        // PrincipalShadowReadRequest validation, is reported as READ_FAILURE and leaves read null.
        val read = try {
            store.load(PrincipalShadowReadRequest(identity.tenantId, reference, identity.userId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            recordOperational(PrincipalShadowOperationalEvent.READ_FAILURE)
            null
        }
        val outcome = read?.catalog?.let {
            it.compareLegacyShadow(
                identity = identity,
                requestedSpaceId = read.expectedSpaceId,
                legacyMappings = read.legacyMappings,
            )
        }
        // A failed read, a missing catalog and a null comparison all record CATALOG_DENIED, so a
        // store failure yields both READ_FAILURE and CATALOG_DENIED.
        return record(outcome ?: PrincipalShadowOutcome.CATALOG_DENIED)
    }

    fun backgroundObserver(
        scope: CoroutineScope,
        config: PrincipalShadowBackgroundConfig = PrincipalShadowBackgroundConfig(),
    ): PrincipalShadowBackgroundObserver = PrincipalShadowBackgroundObserver(this, scope, config)

    internal fun accepts(identity: MessagingIdentity): Boolean =
        config.enabled && identity.tenantId in config.tenantIds

    internal val enabled: Boolean get() = config.enabled

    // Catches every Throwable, so no operational recorder failure reaches the caller.
    internal fun recordOperational(event: PrincipalShadowOperationalEvent) {
        try {
            operationalRecorder.record(event)
        } catch (_: Throwable) {
            // Operational telemetry failures are ignored; they never reach the caller.
        }
    }

    // Returns its argument, so observe can record and return in one expression.
    private fun record(outcome: PrincipalShadowOutcome): PrincipalShadowOutcome {
        try {
            recorder.record(outcome)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Recorder failure is observability loss only, never an outcome change.
        }
        return outcome
    }
}
