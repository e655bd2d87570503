/*
 * Pairs a messaging auth session with its epoch-second expiry and optional authorization-state
 * JSON.
 */
package app.superchat

import app.superchat.messaging.client.MessagingAuthSession

data class StoredMessagingSession(
    val session: MessagingAuthSession,
    val expiresAtEpochSeconds: Long,
    val authorizationStateJson: String?,
)
