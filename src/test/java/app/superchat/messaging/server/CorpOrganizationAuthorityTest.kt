/*
 * Builds a snapshot of one organization with a manager position that reports down to a target's
 * position and a shared project. It then asks resolve whether the acting principal in context
 * holds a relation to the target. The trailing numbers passed to resolve are checked against the
 * snapshot's revisions: 7 is the organization record's revision and 2 is the target membership's.
 * A match yields Resolved with evidence that echoes them. A swapped direction, a stale revision, a
 * plain member role or a self-relation yields the Denied singleton.
 */
package app.superchat.messaging.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CorpOrganizationAuthorityTest {
    private val active = CorpOrganizationRecordState.Active
    private val org = "org-acme01"
    private val actor = "prn_" + "a".repeat(22)
    private val target = "prn_" + "t".repeat(22)
    /**
     * membershipRevision 3 equals the last revision in the actor's membership row. The reversed
     * case below uses 1, which equals the target's row.
     */
    private val context = testContext.copy(
        principalId = actor, product = SpaceProduct.Corp, edition = SpaceEdition.SharedCloud,
        membershipRevision = 3, capabilities = setOf("corp.organization.read"),
    )

    /**
     * The reporting edge runs from pos-manager, held by the actor, to pos-report1, held by the
     * target, both in unit-root. role sets only the actor's project role.
     */
    private fun snapshot(role: CorpOrganizationProjectRole = CorpOrganizationProjectRole.Lead) = CorpOrganizationAuthoritySnapshot(
        rollout = CorpOrganizationRollout(true, setOf("tenant-01")),
        organizations = listOf(CorpOrganizationRecord("tenant-01", "space-001", org, 7, active)),
        memberships = listOf(
            CorpOrganizationMembership("tenant-01", "space-001", org, actor, 1, 3, active),
            CorpOrganizationMembership("tenant-01", "space-001", org, target, 2, 1, active),
        ),
        units = listOf(CorpOrganizationUnit(org, "unit-root", null, 1, active)),
        positions = listOf(
            CorpOrganizationPosition(org, "pos-manager", "unit-root", 1, active),
            CorpOrganizationPosition(org, "pos-report1", "unit-root", 1, active),
        ),
        positionAssignments = listOf(
            CorpOrganizationPositionAssignment(org, actor, "pos-manager", 1, active),
            CorpOrganizationPositionAssignment(org, target, "pos-report1", 1, active),
        ),
        reportingEdges = listOf(CorpOrganizationReportingEdge(org, "pos-manager", "pos-report1", 1, active)),
        projects = listOf(CorpOrganizationProject(org, "project-apollo", 1, active)),
        projectMemberships = listOf(
            CorpOrganizationProjectMembership(org, "project-apollo", actor, role, 1, active),
            CorpOrganizationProjectMembership(org, "project-apollo", target, CorpOrganizationProjectRole.Member, 1, active),
        ),
    )

    @Test
    fun managerAndProjectLeadRelationsResolveWithTheirRevisions() {
        // Org revision 7 and target membership revision 2 match the snapshot, and the evidence
        // carries them together with the edge revision 1 as 7, 1, 2.
        val line = snapshot().resolve(context, target, CorpOrganizationRelationScope.LineBranch("unit-root"), 7, 2)
            as CorpOrganizationRelationResolution.Resolved
        assertEquals(
            CorpOrganizationRelationEvidence(org, actor, target, CorpOrganizationRelationKind.LineManager, "unit-root", 7, 1, 2),
            line.evidence,
        )
        val project = snapshot().resolve(context, target, CorpOrganizationRelationScope.Project("project-apollo"), 7, 2)
            as CorpOrganizationRelationResolution.Resolved
        assertEquals(CorpOrganizationRelationKind.ProjectLead, project.evidence.relationKind)
    }

    @Test
    fun reversedStaleOrUnprivilegedRequestsAreDenied() {
        val denied = CorpOrganizationRelationResolution.Denied
        val reversed = context.copy(principalId = target, membershipRevision = 1)
        // Here the target, with its own revision 1, asks about the actor. The edge points only
        // downward, so no manager relation exists.
        assertSame(denied, snapshot().resolve(reversed, actor, CorpOrganizationRelationScope.LineBranch("unit-root"), 7, 1))
        // Org revision 6 is one behind the snapshot's 7, and that alone causes the denial.
        assertSame(denied, snapshot().resolve(context, target, CorpOrganizationRelationScope.LineBranch("unit-root"), 6, 2))
        // With the actor only a Member of project-apollo, the ProjectLead relation is missing.
        assertSame(denied, snapshot(CorpOrganizationProjectRole.Member).resolve(context, target, CorpOrganizationRelationScope.Project("project-apollo"), 7, 2))
        // The actor named as its own target is denied.
        assertSame(denied, snapshot().resolve(context, actor, CorpOrganizationRelationScope.LineBranch("unit-root"), 7, 1))
    }
}
