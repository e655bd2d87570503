/*
 * The result of ComplianceProfiles.assess; ready is true only when missing is empty.
 */
package app.superchat.security

data class ComplianceReadiness(
    val requestedMode: ComplianceMode,
    val regulatoryScope: RfRegulatoryScope,
    val missing: Set<RfComplianceRequirement>,
) {
    val ready: Boolean get() = missing.isEmpty()
}
