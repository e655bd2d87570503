/*
 * Holds a request id, a requester identity and an Int attempt count together as one immutable
 * value.
 */
package app.superchat.messaging.server

data class PrivacyErasureJob(
    val requestId: String,
    val requester: MessagingIdentity,
    val attemptCount: Int,
)
