/*
 * Gives the four reasons an item can be excluded from a personal backup.
 */
package app.superchat.messaging.server

enum class PersonalBackupExclusionReason {
    WrongScope,
    CorporateOrOperational,
    Expired,
    Deleted,
}
