/*
 * Value object describing a relation of one kind between an actor and a target principal, within
 * an organization and a scope. It is pinned to the organization revision and to each principal's
 * membership revision. Equality and hashing are written out by hand over all eight fields, so two
 * instances match only when every identifier and revision agrees.
 */
package app.superchat.messaging.server

class CorpOrganizationRelationEvidence(
    val organizationId: String,
    val actorPrincipalId: String,
    val targetPrincipalId: String,
    val relationKind: CorpOrganizationRelationKind,
    val scopeId: String,
    val organizationRevision: Long,
    val actorMembershipRevision: Long,
    val targetMembershipRevision: Long
) {
    /**
     * The class is not open, so the is-check accepts only this exact type.
     */
    override fun equals(other: Any?): Boolean =
        other is CorpOrganizationRelationEvidence &&
            organizationId == other.organizationId &&
            actorPrincipalId == other.actorPrincipalId &&
            targetPrincipalId == other.targetPrincipalId &&
            relationKind == other.relationKind &&
            scopeId == other.scopeId &&
            organizationRevision == other.organizationRevision &&
            actorMembershipRevision == other.actorMembershipRevision &&
            targetMembershipRevision == other.targetMembershipRevision

    // Hash of all fields taken as a list.
    override fun hashCode(): Int =
        listOf(
            organizationId,
            actorPrincipalId,
            targetPrincipalId,
            relationKind,
            scopeId,
            organizationRevision,
            actorMembershipRevision,
            targetMembershipRevision
        ).hashCode()
}
