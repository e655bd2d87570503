/*
 * The launch mode requested from ComplianceProfiles; PUBLIC_RF_READY adds the public launch
 * requirements.
 */
package app.superchat.security

enum class ComplianceMode {
    PRIVATE_CLOSED,
    PUBLIC_RF_READY,
}
