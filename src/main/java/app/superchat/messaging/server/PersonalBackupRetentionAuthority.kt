/*
 * Lists the two snapshot kinds a personal backup's retention can rest on.
 */
package app.superchat.messaging.server

enum class PersonalBackupRetentionAuthority {
    V060MessageSnapshot,
    AuthoritativeNonMessageSnapshot,
}
