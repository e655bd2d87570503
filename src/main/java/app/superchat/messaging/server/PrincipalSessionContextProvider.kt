/*
 * Loads a principal shadow record for a messaging identity from a store and hands it to the
 * projection policy, turning each failure into a typed denial. resolve checks the cohort, requires
 * an external identity reference, then reads the store under a timeout. Store exceptions, timeouts
 * and empty reads each become a distinct denial reason. Oversized reads are rejected before
 * projection, and a Ready projection is returned with a digest of the session binding attached.
 * The projection policy is built from this provider's own enabled flag and tenant set.
 */
package app.superchat.messaging.server

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

class PrincipalSessionContextProvider(
    private val config: PrincipalSessionContextProviderConfig =
        PrincipalSessionContextProviderConfig(),
    private val store: PrincipalShadowStore,
) {
    private val projection = PrincipalSessionContextProjectionPolicy(
        PrincipalSessionContextProjectionConfig(config.enabled, config.tenantIds),
    )

    suspend fun resolve(identity: MessagingIdentity): PrincipalSessionContextProviderDecision {
        if (!config.enabled || identity.tenantId !in config.tenantIds) {
            return PrincipalSessionContextProviderDecision.Disabled
        }
        val reference = identity.externalIdentityReferenceOrNull()
            ?: return PrincipalSessionContextProviderDecision.Denied(
                PrincipalSessionContextProviderDenial.EXTERNAL_AUTHORITY_MISSING,
            )
        // A null result from withTimeoutOrNull means the store did not answer in time.
        val stored = try {
            withTimeoutOrNull(config.operationTimeoutMillis) {
                // Wrapping the store result keeps a timeout apart from a store that returns null.
                // A timeout yields no wrapper at all, while an empty read yields a wrapper holding
                // null, which is later denied as STORE_UNAVAILABLE.
                StoreLoadResult(
                    store.load(
                        request = PrincipalShadowReadRequest(
                            tenantId = identity.tenantId,
                            reference = reference,
                            legacyUserId = identity.userId,
                        ),
                    ),
                )
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine's cancellation propagates instead of being
            // reported as STORE_UNAVAILABLE. This clause must come before the Exception catch,
            // which would otherwise swallow it.
            throw exception
        } catch (exception: Exception) {
            return PrincipalSessionContextProviderDecision.Denied(
                PrincipalSessionContextProviderDenial.STORE_UNAVAILABLE,
            )
        } ?: return PrincipalSessionContextProviderDecision.Denied(
            PrincipalSessionContextProviderDenial.OPERATION_TIMED_OUT,
        )
        val read = stored.value ?: return PrincipalSessionContextProviderDecision.Denied(
            PrincipalSessionContextProviderDenial.STORE_UNAVAILABLE,
        )
        // The read is bounded before projection: more than 16 mappings, or a catalog outside its
        // session projection bounds, is denied with AUTHORITY_OVERSIZED.
        if (
            read.legacyMappings.size > MaximumLegacyMappingsPerProviderRead ||
            !read.catalog.isWithinSessionProjectionBounds()
        ) {
            return PrincipalSessionContextProviderDecision.Denied(
                PrincipalSessionContextProviderDenial.AUTHORITY_OVERSIZED,
            )
        }
        return when (
            val projected = projection.project(
                identity = identity,
                serverSelectedSpaceId = read.expectedSpaceId,
                catalog = read.catalog,
                legacyMappings = read.legacyMappings,
            )
        ) {
            PrincipalSessionContextProjectionDecision.Disabled ->
                PrincipalSessionContextProviderDecision.Disabled
            PrincipalSessionContextProjectionDecision.Denied ->
                PrincipalSessionContextProviderDecision.Denied(
                    PrincipalSessionContextProviderDenial.PROJECTION_DENIED,
                )
            is PrincipalSessionContextProjectionDecision.Ready ->
                PrincipalSessionContextProviderDecision.Ready(
                    context = projected.context,
                    authority = projected.authority,
                    sessionBindingDigestSha256 =
                        profileStartupSessionBindingDigest(identity),
                )
        }
    }

    private data class StoreLoadResult(val value: PrincipalShadowRead?)

    private companion object {
        const val MaximumLegacyMappingsPerProviderRead = 16
    }
}

internal val ProviderTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Returns null when the identity has no session binding. Otherwise it hashes a fixed versioned
 * prefix, a newline and the binding, so this digest differs from a plain hash of the same binding.
 */
fun profileStartupSessionBindingDigest(identity: MessagingIdentity): String? = identity
    .authenticationSessionBinding
    ?.let { binding ->
        SafetyReportPlatformDigest.sha256(
            ("superchat-profile-startup-session-binding-v1\n$binding").encodeToByteArray(),
        )
    }
