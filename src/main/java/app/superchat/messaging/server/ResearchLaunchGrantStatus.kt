/*
 * Enumerates the three states a research launch grant record can hold.
 */
package app.superchat.messaging.server

public enum class ResearchLaunchGrantStatus {
    Issued,
    Consumed,
    Revoked,
}
