/*
 * Two named retention authorities: one for message snapshots and one for non-message snapshots.
 */
package app.superchat.messaging.server

enum class PersonalBackupWireRetentionAuthority {
    V060_MESSAGE_SNAPSHOT,
    AUTHORITATIVE_NON_MESSAGE_SNAPSHOT,
}
