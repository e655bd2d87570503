/*
 * Sealed encode outcomes: disabled, ready with the payload string and its manifest, or denied with
 * one reason.
 */
package app.superchat.messaging.server

sealed interface PersonalBackupWireEncodeDecision {
    data object Disabled : PersonalBackupWireEncodeDecision
    class Ready(
        val payload: String,
        val manifest: PersonalBackupWireManifest,
    ) : PersonalBackupWireEncodeDecision

    class Denied(val reason: PersonalBackupWireDenyReason) : PersonalBackupWireEncodeDecision
}
