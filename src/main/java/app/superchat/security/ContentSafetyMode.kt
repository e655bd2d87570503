/*
 * The content-safety scope that ContentSafetyPolicies.validate checks against the conversation
 * mode.
 */
package app.superchat.security

enum class ContentSafetyMode {
    REPORTS_AND_METADATA_ONLY,
    SERVER_ASSISTED_STANDARD_CHATS,
}
