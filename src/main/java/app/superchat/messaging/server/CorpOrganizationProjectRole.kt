/*
 * The two roles a project membership record can carry: Member or Lead.
 */
package app.superchat.messaging.server

enum class CorpOrganizationProjectRole {
    Member,
    Lead
}
