/*
 * Suspending source that returns one provider-signed usage aggregate for a given request.
 */
package app.superchat.messaging.server

interface ExternalUsageAggregateProviderPort {
    suspend fun fetchExact(
        request: ExternalUsageAggregateProviderRequest,
    ): ProviderSignedUsageAggregate
}
