/*
 * Attempts allowed within a window of seconds; init rejects zero or negative values.
 */
package app.superchat.messaging.server

data class MessagingRateLimitRule(
    val attempts: Int,
    val windowSeconds: Long,
) {
    init {
        require(attempts > 0)
        require(windowSeconds > 0)
    }
}
