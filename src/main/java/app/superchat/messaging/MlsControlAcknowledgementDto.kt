/*
 * Serializable record pairing a device id with the Long value it has acknowledged through.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlAcknowledgementDto(val deviceId: String, val acknowledgedThrough: Long)
