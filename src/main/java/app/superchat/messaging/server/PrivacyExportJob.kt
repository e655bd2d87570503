/*
 * Has the same fields as the erasure job, except that attemptCount is a Long rather than an Int.
 */
package app.superchat.messaging.server

data class PrivacyExportJob(
    val requestId: String,
    val requester: MessagingIdentity,
    val attemptCount: Long,
)
