/*
 * The two relation kinds that relation evidence can name: LineManager or ProjectLead.
 */
package app.superchat.messaging.server

enum class CorpOrganizationRelationKind {
    LineManager,
    ProjectLead
}
