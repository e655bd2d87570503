package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

// ── Thread subscription ─────────────────────────

@Serializable
data class ThreadSubscriptionDto(
    val roomId: String,
    val threadRootMessageId: String,
    val subscribed: Boolean,
    val updatedAt: String,
)
