/*
 * Holds a request to publish an MLS control message to other devices, and requireValid checks each
 * field in turn.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class PublishMlsControlMessageRequest(
    val activationId: String,
    val clientControlId: String,
    val senderDeviceId: String,
    val recipientDeviceIds: List<String>,
    val kind: MlsControlMessageKind,
    val mlsMessageBase64Url: String,
) {
    /**
     * Each require throws IllegalArgumentException carrying the code, so only the first failing
     * rule is reported.
     */
    fun requireValid(): PublishMlsControlMessageRequest {
        require(resourceIdPattern.matches(activationId)) { "mls_activation_id_invalid" }
        require(resourceIdPattern.matches(clientControlId)) { "mls_client_control_id_invalid" }
        require(deviceIdPattern.matches(senderDeviceId)) { "mls_sender_device_invalid" }
        require(recipientDeviceIds.size in 1..MaxMlsControlRecipients) { "mls_recipient_count_invalid" }
        // Duplicates fail here: ["a","a"] has a distinct size of 1 against a size of 2.
        require(recipientDeviceIds.distinct().size == recipientDeviceIds.size) { "mls_recipients_duplicate" }
        require(recipientDeviceIds.all { deviceIdPattern.matches(it) }) { "mls_recipient_device_invalid" }
        require(senderDeviceId !in recipientDeviceIds) { "mls_sender_cannot_be_recipient" }
        // Length must lie between 22 characters and the maximum, both inclusive.
        require(base64UrlPattern.matches(mlsMessageBase64Url) && mlsMessageBase64Url.length in 22..MaxMlsControlMessageBase64UrlLength) {
            "mls_control_message_invalid"
        }
        // Returning this lets a caller chain validation onto construction.
        return this
    }
}
