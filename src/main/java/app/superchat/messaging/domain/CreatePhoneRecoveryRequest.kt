/*
 * Serializable payload pairing a user's old and new phone numbers with a reason code.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatePhoneRecoveryRequest(
    val subjectUserId: String,
    val oldPhoneNumber: String,
    val newPhoneNumber: String,
    val reasonCode: String,
)
