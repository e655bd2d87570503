/*
 * Thrown by ComplianceProfiles.activate; its message names the requested mode, the scope and every
 * missing requirement.
 */
package app.superchat.security

class ComplianceProfileNotReady(
    val readiness: ComplianceReadiness,
) : IllegalStateException(
    "Compliance profile ${readiness.requestedMode}/${readiness.regulatoryScope} is missing: " +
        readiness.missing.joinToString(),
)
