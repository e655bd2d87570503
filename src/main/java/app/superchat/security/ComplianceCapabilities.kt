/*
 * Holds the declared regulatory scope plus the completed requirements; the defaults describe an
 * unassessed scope with nothing done.
 */
package app.superchat.security

data class ComplianceCapabilities(
    val regulatoryScope: RfRegulatoryScope = RfRegulatoryScope.UNASSESSED,
    val completed: Set<RfComplianceRequirement> = emptySet(),
)
