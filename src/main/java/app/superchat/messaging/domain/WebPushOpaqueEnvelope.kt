/*
 * Serializable push payload that names an event type and event id, with version 1 unless another
 * is given.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class WebPushOpaqueEnvelope(
    val version: Int = 1,
    val type: WebPushEventType,
    val eventId: String,
)
