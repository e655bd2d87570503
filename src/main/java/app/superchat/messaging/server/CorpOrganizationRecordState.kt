/*
 * Active-or-revoked state carried by the organization, position, assignment, project and
 * membership records.
 */
package app.superchat.messaging.server

enum class CorpOrganizationRecordState {
    Active,
    Revoked
}
