/*
 * Fixed set of four personal backup data categories.
 */
package app.superchat.messaging.server

enum class PersonalBackupWireDataClass {
    PERSONAL_CONTENT,
    PERSONAL_SETTINGS,
    PERSONAL_DRAFTS,
    PERSONAL_MEDIA,
}
