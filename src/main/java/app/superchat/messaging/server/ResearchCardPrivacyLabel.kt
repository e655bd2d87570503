/*
 * The three privacy levels a research card can carry.
 */
package app.superchat.messaging.server

enum class ResearchCardPrivacyLabel {
    Anonymous,
    Confidential,
    Identified,
}
