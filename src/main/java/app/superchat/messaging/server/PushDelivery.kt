/*
 * Carries one claimed push delivery attempt: the event, target device, provider token, attempt
 * count and claiming worker.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.PushProvider

/**
 * When omitted, mentioned defaults to false.
 */
data class PushDelivery(
    val deliveryId: String,
    val eventId: String,
    val eventType: String,
    val callInvitationId: String?,
    val callTag: String?,
    val deviceId: String,
    val provider: PushProvider,
    val token: String,
    val attemptCount: Int,
    val claimWorkerId: String,
    val mentioned: Boolean = false,
)
