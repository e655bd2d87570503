/*
 * Three sealed outcomes, disabled, ready with a manifest, or denied with a reason, so a when over
 * them is exhaustive.
 */
package app.superchat.messaging.server

sealed interface PersonalBackupWireDecodeDecision {
    data object Disabled : PersonalBackupWireDecodeDecision
    class Ready(val manifest: PersonalBackupWireManifest) : PersonalBackupWireDecodeDecision
    class Denied(val reason: PersonalBackupWireDenyReason) : PersonalBackupWireDecodeDecision
}
