/*
 * Serializable subscription record holding an enabled flag, a generation number, and creation and
 * update times in epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class WebPushSubscriptionDto(
    val enabled: Boolean,
    val generation: Long,
    val createdAtEpochSeconds: Long,
    val updatedAtEpochSeconds: Long,
)
