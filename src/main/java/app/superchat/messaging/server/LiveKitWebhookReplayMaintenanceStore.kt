/*
 * Extends the claim store with a purge of expired claims capped at limit entries.
 */
package app.superchat.messaging.server

internal interface LiveKitWebhookReplayMaintenanceStore : LiveKitWebhookReplayStore {
    suspend fun purgeExpired(limit: Int): LiveKitWebhookReplayPurgeResult
}
