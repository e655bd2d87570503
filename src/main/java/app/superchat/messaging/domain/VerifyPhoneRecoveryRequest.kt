/*
 * Serializable request body that carries the single otp string for phone recovery verification.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPhoneRecoveryRequest(
    val otp: String,
)
