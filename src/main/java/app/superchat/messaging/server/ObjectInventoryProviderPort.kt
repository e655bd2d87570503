/*
 * Suspending source of versioned inventory snapshots; the adapter calls it once per collect under
 * its own timeout.
 */
package app.superchat.messaging.server

private const val DefaultObjectInventoryProviderTimeoutMillis = 30_000L
private const val MaximumObjectInventoryProviderTimeoutMillis = 300_000L

interface ObjectInventoryProviderPort {
    suspend fun readVersionedSnapshot(
        request: ObjectInventoryProviderRequest,
    ): ProviderObjectInventorySnapshot
}
