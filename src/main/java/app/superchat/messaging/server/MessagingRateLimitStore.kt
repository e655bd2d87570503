/*
 * Contract through which a caller asks whether an identity may perform an action now.
 */
package app.superchat.messaging.server

interface MessagingRateLimitStore {
    fun acquire(
        identity: MessagingIdentity,
        action: MessagingRateAction,
    ): MessagingRateDecision
}
