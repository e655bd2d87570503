/*
 * Decides whether an actor principal holds a line-manager or project-lead relation over a target
 * principal in one tenant space, working only from the lists passed in at construction. resolve
 * checks rollout, access context, capability and expected revisions, then hands the matched
 * organization and both memberships to resolveLine or resolveProject by scope. Each path returns
 * Resolved evidence or the single Denied value. Missing, duplicate, malformed or stale data denies
 * rather than picking a record. Nothing in the class writes to the lists.
 */
package app.superchat.messaging.server

/**
 * Every search uses the snapshot lists as given, so the same inputs always produce the same
 * decision.
 */
class CorpOrganizationAuthoritySnapshot(
    private val rollout: CorpOrganizationRollout,
    private val organizations: List<CorpOrganizationRecord>,
    private val memberships: List<CorpOrganizationMembership>,
    private val units: List<CorpOrganizationUnit>,
    private val positions: List<CorpOrganizationPosition>,
    private val positionAssignments: List<CorpOrganizationPositionAssignment>,
    private val reportingEdges: List<CorpOrganizationReportingEdge>,
    private val projects: List<CorpOrganizationProject>,
    private val projectMemberships: List<CorpOrganizationProjectMembership>
) {
    fun resolve(
        context: PrincipalAccessContext?,
        targetPrincipalId: String,
        scope: CorpOrganizationRelationScope,
        expectedOrganizationRevision: Long,
        expectedTargetMembershipRevision: Long
    ): CorpOrganizationRelationResolution {
        // Each gate denies before any list is searched: no context, disabled rollout, tenant
        // outside the cohort, non-Corp product, Personal edition, missing read capability,
        // malformed target id, or a principal targeting itself.
        if (!rollout.enabled || context == null ||
            !rollout.tenantCohort.contains(context.tenantId) ||
            context.product != SpaceProduct.Corp || context.edition == SpaceEdition.Personal ||
            "corp.organization.read" !in context.capabilities ||
            !PrincipalIdPattern.matches(targetPrincipalId) || targetPrincipalId == context.principalId
        ) return denied()
        // singleOrNull turns two active records for one tenant and space into null, the same as
        // none. The revision must also equal the caller's expected value exactly, so a stale
        // caller is denied.
        val organization = organizations.singleOrNull {
            it.tenantId == context.tenantId && it.spaceId == context.spaceId &&
                it.state == CorpOrganizationRecordState.Active
        }?.takeIf { it.isValid() && it.revision == expectedOrganizationRevision } ?: return denied()
        val actor = memberships.singleActive(organization, context.principalId) ?: return denied()
        val target = memberships.singleActive(organization, targetPrincipalId) ?: return denied()
        // The actor is checked against the space membership revision carried in the context, while
        // the target is checked against its own revision as expected by the caller.
        if (actor.spaceMembershipRevision != context.membershipRevision ||
            target.revision != expectedTargetMembershipRevision
        ) return denied()
        return when (scope) {
            is CorpOrganizationRelationScope.LineBranch -> resolveLine(
                organization, actor, target, scope
            )
            is CorpOrganizationRelationScope.Project -> resolveProject(
                organization, actor, target, scope
            )
        }
    }

    /**
     * Runs checks in order: root unit and unit tree, positions, each principal's single
     * assignment, branch containment, reporting edges, and then a single reporting path.
     */
    private fun resolveLine(
        organization: CorpOrganizationRecord,
        actor: CorpOrganizationMembership,
        target: CorpOrganizationMembership,
        scope: CorpOrganizationRelationScope.LineBranch
    ): CorpOrganizationRelationResolution {
        if (!OrgObjectId.matches(scope.rootUnitId)) return denied()
        // A null from filterActive denies. The root must appear exactly once among active units,
        // and the parent links must form no cycle.
        val activeUnits = units.filterActive(organization.organizationId) { it.unitId }
            ?.takeIf { declared ->
                declared.count { it.unitId == scope.rootUnitId } == 1 && !declared.hasParentCycle()
            } ?: return denied()
        // One active position on a unit outside the active set denies the whole request, not just
        // that position.
        val activePositions = positions.filterActive(organization.organizationId) { it.positionId }
            ?.takeIf { declared ->
                declared.all { position ->
                    activeUnits.any { it.unitId == position.unitId }
                }
            } ?: return denied()
        val actorAssignment = positionAssignments.singleActive(
            organization.organizationId,
            actor.principalId
        ) ?: return denied()
        val targetAssignment = positionAssignments.singleActive(
            organization.organizationId,
            target.principalId
        ) ?: return denied()
        // A position id shared by two active positions makes singleOrNull return null, which
        // denies.
        val actorPosition = activePositions.singleOrNull {
            it.positionId == actorAssignment.positionId
        } ?: return denied()
        val targetPosition = activePositions.singleOrNull {
            it.positionId == targetAssignment.positionId
        } ?: return denied()
        if (
            !activeUnits.isWithinBranch(actorPosition.unitId, scope.rootUnitId) ||
            !activeUnits.isWithinBranch(targetPosition.unitId, scope.rootUnitId)
        ) return denied()
        val edges = reportingEdges.filter {
            it.organizationId == organization.organizationId &&
                it.state == CorpOrganizationRecordState.Active
        }
        // Edges are validated as a set: any invalid edge, a repeated manager and report pair, or a
        // cycle denies before paths are counted.
        if (edges.any { !it.isValid() } ||
            edges.distinctBy { it.managerPositionId to it.reportPositionId }.size != edges.size ||
            edges.hasCycle()
        ) return denied()
        // An edge naming a position that is missing or inactive denies, even if it lies off the
        // actor-target route.
        if (edges.any { edge ->
                activePositions.none { it.positionId == edge.managerPositionId } ||
                    activePositions.none { it.positionId == edge.reportPositionId }
            }) return denied()
        // A count of 0 denies, and so does 2, for example when two middle positions both link the
        // actor to the target. Only one unambiguous chain resolves.
        if (edges.pathCount(actorPosition.positionId, targetPosition.positionId) != 1) return denied()
        return resolved(
            organization,
            actor,
            target,
            CorpOrganizationRelationKind.LineManager,
            scopeId = scope.rootUnitId
        )
    }

    private fun resolveProject(
        organization: CorpOrganizationRecord,
        actor: CorpOrganizationMembership,
        target: CorpOrganizationMembership,
        scope: CorpOrganizationRelationScope.Project
    ): CorpOrganizationRelationResolution {
        if (!OrgObjectId.matches(scope.projectId)) return denied()
        val project = projects.singleOrNull {
            it.organizationId == organization.organizationId &&
                it.projectId == scope.projectId &&
                it.state == CorpOrganizationRecordState.Active
        }?.takeIf { it.isValid() } ?: return denied()
        // Duplicate active memberships for one principal deny, so the lookups below never hide a
        // second record.
        val assignments = projectMemberships.filter {
            it.organizationId == organization.organizationId &&
                it.projectId == project.projectId &&
                it.state == CorpOrganizationRecordState.Active
        }
        if (assignments.any { !it.isValid() } ||
            assignments.distinctBy { it.principalId }.size != assignments.size
        ) return denied()
        val actorAssignment = assignments.singleOrNull { it.principalId == actor.principalId }
        val targetAssignment = assignments.singleOrNull { it.principalId == target.principalId }
        // The actor must be Lead, while the target may hold any role. A missing actor assignment
        // gives a null role, which is not Lead and so denies.
        if (
            actorAssignment?.role != CorpOrganizationProjectRole.Lead ||
            targetAssignment == null
        ) return denied()
        return resolved(
            organization,
            actor,
            target,
            CorpOrganizationRelationKind.ProjectLead,
            scopeId = project.projectId
        )
    }

    /**
     * Evidence records the organization revision and each membership's own revision. For the
     * actor, this is not the space membership revision compared in resolve.
     */
    private fun resolved(
        organization: CorpOrganizationRecord,
        actor: CorpOrganizationMembership,
        target: CorpOrganizationMembership,
        kind: CorpOrganizationRelationKind,
        scopeId: String
    ) = CorpOrganizationRelationResolution.Resolved(
        CorpOrganizationRelationEvidence(
            organizationId = organization.organizationId,
            actorPrincipalId = actor.principalId,
            targetPrincipalId = target.principalId,
            relationKind = kind,
            scopeId = scopeId,
            organizationRevision = organization.revision,
            actorMembershipRevision = actor.revision,
            targetMembershipRevision = target.revision
        )
    )

    /**
     * Denied carries no reason, so callers cannot tell which check failed.
     */
    private fun denied() = CorpOrganizationRelationResolution.Denied
}
