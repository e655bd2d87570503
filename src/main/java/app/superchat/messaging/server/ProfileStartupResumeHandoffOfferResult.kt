/*
 * Lists the seven outcomes a store reports for an offer.
 */
package app.superchat.messaging.server

public enum class ProfileStartupResumeHandoffOfferResult {
    STORED,
    REPLAY,
    CLOSED,
    CONFLICT,
    CAPACITY_EXCEEDED,
    DENIED,
    DISABLED,
}
