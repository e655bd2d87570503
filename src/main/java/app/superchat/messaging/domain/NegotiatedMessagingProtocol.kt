/*
 * Groups a protocol generation with its stable protocol string and ticket prefix.
 */
package app.superchat.messaging.domain

data class NegotiatedMessagingProtocol(
    val generation: MessagingProtocolGeneration,
    val stableProtocol: String,
    val ticketPrefix: String,
)
