/*
 * Picks a chat WebSocket subprotocol from an offered list and pairs it with its generation and
 * ticket prefix. The legacy protocol is chosen only when the caller allows it, and null means
 * nothing acceptable was offered.
 */
package app.superchat.messaging.domain

object MessagingProtocolNegotiator {
    private val superchat = NegotiatedMessagingProtocol(
        generation = MessagingProtocolGeneration.SUPERCHAT_V1,
        stableProtocol = SuperchatWebSocketProtocol,
        ticketPrefix = SuperchatTicketProtocolPrefix,
    )
    private val legacyPerch = NegotiatedMessagingProtocol(
        generation = MessagingProtocolGeneration.LEGACY_PERCH_V1,
        stableProtocol = LegacyPerchWebSocketProtocol,
        ticketPrefix = LegacyPerchTicketProtocolPrefix,
    )

    fun select(
        offeredProtocols: List<String>,
        allowLegacyPerch: Boolean,
    ): NegotiatedMessagingProtocol? = when {
        // This check comes first, so a list offering both protocols always gets the current one.
        offeredProtocols.contains(SuperchatWebSocketProtocol) -> superchat
        allowLegacyPerch && offeredProtocols.contains(LegacyPerchWebSocketProtocol) -> legacyPerch
        else -> null
    }
}
