/*
 * Serializable record of one MLS control message for a single recipient device, holding room and
 * sender routing, a sequence number, its kind and the message itself as base64url text.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlMessageDto(
    val sequence: Long,
    val roomId: String,
    val activationId: String,
    val clientControlId: String,
    val senderUserId: String,
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val kind: MlsControlMessageKind,
    val mlsMessageBase64Url: String,
    val createdAt: String,
)
