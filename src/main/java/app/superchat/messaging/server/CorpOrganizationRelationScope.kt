/*
 * Scope of an organization relation: a line branch rooted at one unit, or a single project.
 */
package app.superchat.messaging.server

sealed interface CorpOrganizationRelationScope {
    data class LineBranch(val rootUnitId: String) : CorpOrganizationRelationScope
    data class Project(val projectId: String) : CorpOrganizationRelationScope
}
