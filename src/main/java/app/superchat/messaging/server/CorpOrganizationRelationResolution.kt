/*
 * Result of resolving a corp organization relation: either Resolved with its evidence, or Denied
 * with no further detail.
 */
package app.superchat.messaging.server

sealed interface CorpOrganizationRelationResolution {
    data class Resolved(val evidence: CorpOrganizationRelationEvidence) : CorpOrganizationRelationResolution
    data object Denied : CorpOrganizationRelationResolution
}
