/*
 * Checks organization records against id patterns and checks that the unit and reporting graphs
 * are consistent. The `isValid` extensions check the shape of single records. The `singleActive`
 * and `filterActive` helpers narrow raw lists to active entries and give null when there is no
 * match or when a match is ambiguous. The graph helpers walk unit parent links and
 * manager-to-report edges to find cycles, broken chains and branch membership, and to count
 * reporting paths. None of the functions keep state between calls.
 */
package app.superchat.messaging.server

/**
 * The first character plus 7 to 127 more gives ids of 8 to 128 characters; unlike the org pattern
 * below, catalog ids may start with a digit.
 */
private val CatalogObjectId = Regex("""^[a-z0-9][a-z0-9_-]{7,127}$""")
internal val OrgObjectId = Regex("""^[a-z][a-z0-9_-]{7,127}$""")
/**
 * The "prn_" prefix plus 22 to 64 characters gives principal ids of 26 to 68 characters.
 */
internal val PrincipalIdPattern = Regex("""^prn_[A-Za-z0-9_-]{22,64}$""")

internal fun CorpOrganizationRecord.isValid(): Boolean =
    tenantId.matches(CatalogObjectId) && spaceId.matches(CatalogObjectId) && organizationId.matches(OrgObjectId) && revision > 0

internal fun CorpOrganizationProject.isValid(): Boolean =
    organizationId.matches(OrgObjectId) && projectId.matches(OrgObjectId) && revision > 0

internal fun CorpOrganizationProjectMembership.isValid(): Boolean =
    organizationId.matches(OrgObjectId) &&
        projectId.matches(OrgObjectId) &&
        principalId.matches(PrincipalIdPattern) &&
        revision > 0

internal fun CorpOrganizationReportingEdge.isValid(): Boolean =
    organizationId.matches(OrgObjectId) &&
        managerPositionId.matches(OrgObjectId) &&
        reportPositionId.matches(OrgObjectId) &&
        managerPositionId != reportPositionId &&
        revision > 0

internal fun List<CorpOrganizationMembership>.singleActive(
    organization: CorpOrganizationRecord,
    principalId: String,
): CorpOrganizationMembership? =
    singleOrNull {
        it.tenantId == organization.tenantId && it.spaceId == organization.spaceId &&
            it.organizationId == organization.organizationId && it.principalId == principalId &&
            it.state == CorpOrganizationRecordState.Active && it.revision > 0 &&
            it.spaceMembershipRevision > 0 && it.principalId.matches(PrincipalIdPattern)
    }

internal fun List<CorpOrganizationPositionAssignment>.singleActive(
    organizationId: String,
    principalId: String,
): CorpOrganizationPositionAssignment? =
    singleOrNull {
        it.organizationId == organizationId && it.principalId == principalId &&
            it.state == CorpOrganizationRecordState.Active && it.revision > 0 &&
            it.positionId.matches(OrgObjectId)
    }

// Keeps the active units or positions of the organization; null when two of them share an id.
internal fun <T> List<T>.filterActive(
    organizationId: String,
    id: (T) -> String,
): List<T>?
where T : Any {
    // Elements that are neither units nor positions fall to the else branch and are dropped.
    val active = filter {
        when (it) {
            is CorpOrganizationUnit -> it.organizationId == organizationId && it.state == CorpOrganizationRecordState.Active && it.revision > 0 &&
                it.unitId.matches(OrgObjectId) && (it.parentUnitId == null || it.parentUnitId.matches(OrgObjectId))
            is CorpOrganizationPosition -> it.organizationId == organizationId && it.state == CorpOrganizationRecordState.Active && it.revision > 0 &&
                it.positionId.matches(OrgObjectId) && it.unitId.matches(OrgObjectId)
            else -> false
        }
    }
    val keys = active.map(id)
    // For example, ids [a, b, a] give 3 keys but a set of 2, so the result is null.
    return active.takeIf { keys.size == keys.toSet().size }
}

// A missing or ambiguous parent also counts as a broken chain.
internal fun List<CorpOrganizationUnit>.hasParentCycle(): Boolean {
    val units = this
    if (units.isEmpty()) return false
    for (start in units) {
        // visited holds only this start's chain, so every unit is walked up to its root
        // separately.
        val visited = linkedSetOf<String>(); var current: CorpOrganizationUnit? = start
        while (current != null) {
            if (!visited.add(current.unitId)) return true
            // For example, A with parent B and B with parent A: A and B are visited, then adding A
            // again fails, so the result is true.
            current = current.parentUnitId?.let { parentId -> units.singleOrNull { it.unitId == parentId } ?: return true }
        }
    }
    return false
}

internal fun List<CorpOrganizationUnit>.isWithinBranch(unitId: String, rootUnitId: String): Boolean {
    val units = this
    // The result is false when the unit is absent or duplicated, and a unit counts as inside its
    // own branch.
    var current = units.singleOrNull { it.unitId == unitId } ?: return false
    val visited = linkedSetOf<String>()
    // A failed add means the parent chain loops, which ends the walk with false.
    while (visited.add(current.unitId)) {
        if (current.unitId == rootUnitId) return true
        // At a root parentUnitId is null, no unitId equals it, and the walk ends with false.
        current = units.singleOrNull { it.unitId == current.parentUnitId } ?: return false
    }
    return false
}

// Counts reporting paths from start to target, stopping once more than one is found; a cycle yields 2.
internal fun List<CorpOrganizationReportingEdge>.pathCount(
    start: String,
    target: String,
): Int {
    val edges = this
    if (start == target) return 0
    var result = 0
    fun visit(current: String, visited: Set<String>) {
        // visited holds only the current path, so a diamond counts as two paths, while a cycle
        // reached anywhere from start gives 2 even if it never touches target.
        if (result > 1 || current in visited) {
            if (current in visited) result = 2
            return
        }
        // For example, edges A→B, B→T and A→T found from A give 1 via B and then 2 directly.
        edges.filter { it.managerPositionId == current }.forEach { edge ->
            if (edge.reportPositionId == target) result++ else visit(edge.reportPositionId, visited + current)
        }
    }
    visit(start, emptySet())
    return result
}

internal fun List<CorpOrganizationReportingEdge>.hasCycle(): Boolean {
    val edges = this
    val visiting = linkedSetOf<String>()
    val visited = linkedSetOf<String>()
    fun visit(id: String): Boolean {
        if (id in visiting) return true
        // visiting holds the current depth-first path and visited holds every node entered;
        // finding a node on the path is a back edge, while a node that is finished adds nothing
        // new.
        if (!visited.add(id)) return false
        visiting += id
        val result =
            edges.asSequence()
                .filter { it.managerPositionId == id }
                .any { visit(it.reportPositionId) }
        visiting -= id
        return result
    }
    // Starting from every distinct endpoint covers disconnected parts of the graph.
    return edges.asSequence()
        .flatMap { sequenceOf(it.managerPositionId, it.reportPositionId) }
        .distinct()
        .any(::visit)
}
