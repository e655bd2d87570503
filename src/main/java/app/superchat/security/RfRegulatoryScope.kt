/*
 * Entries run from UNASSESSED to INSTANT_MESSAGING_SERVICE, which fixes their ordinal and
 * compareTo order.
 */
package app.superchat.security

/**
 * Scopes are cumulative in ComplianceProfiles: an instant messaging service also carries every
 * information distribution organizer requirement.
 */
enum class RfRegulatoryScope {
    UNASSESSED,
    PERSONAL_DATA_OPERATOR_ONLY,
    INFORMATION_DISTRIBUTION_ORGANIZER,
    INSTANT_MESSAGING_SERVICE,
}
