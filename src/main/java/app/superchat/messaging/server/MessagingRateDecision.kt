/*
 * Result of one rate-limit check; retryAfterSeconds defaults to zero.
 */
package app.superchat.messaging.server

data class MessagingRateDecision(
    val allowed: Boolean,
    val retryAfterSeconds: Long = 0L,
)
