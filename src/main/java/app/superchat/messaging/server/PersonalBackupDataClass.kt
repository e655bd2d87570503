/*
 * Lists the categories of data that a personal backup item can belong to.
 */
package app.superchat.messaging.server

enum class PersonalBackupDataClass {
    PersonalContent,
    PersonalE2eeVault,
    PersonalSettings,
    PersonalDrafts,
    PersonalMedia,
    CorporateData,
    CorporateKeys,
    OperationalBackup,
    ModerationEvidence,
}
