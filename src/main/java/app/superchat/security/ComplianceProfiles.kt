/*
 * Works out which compliance requirements a requested mode and a declared scope still lack, and
 * gates activation on the result. assess builds the required set from fixed groups, subtracts the
 * completed items and returns a ComplianceReadiness. activate calls assess and throws
 * ComplianceProfileNotReady unless nothing is missing. The object holds no mutable state.
 */
package app.superchat.security

object ComplianceProfiles {
    /**
     * The baseline group is required for every scope and every mode.
     */
    private val baselineRequirements = setOf(
        RfComplianceRequirement.LEGAL_CLASSIFICATION_APPROVED,
        RfComplianceRequirement.RF_DATA_RESIDENCY_VERIFIED,
        RfComplianceRequirement.PERSONAL_DATA_LIFECYCLE_IMPLEMENTED,
        RfComplianceRequirement.SECURITY_AUDIT_LOG_ENABLED,
        RfComplianceRequirement.INCIDENT_RESPONSE_OWNER_ASSIGNED,
    )

    private val organizerRequirements = setOf(
        RfComplianceRequirement.REGULATOR_NOTIFICATION_WORKFLOW_READY,
        RfComplianceRequirement.MESSAGE_METADATA_RETENTION_IMPLEMENTED,
        RfComplianceRequirement.MESSAGE_CONTENT_RETENTION_POSITION_APPROVED,
        RfComplianceRequirement.LAWFUL_REQUEST_WORKFLOW_IMPLEMENTED,
        RfComplianceRequirement.DECODE_ASSISTANCE_POSITION_RECORDED,
        RfComplianceRequirement.REQUIRED_TECHNICAL_MEASURES_ASSESSED,
    )

    private val messengerRequirements = setOf(
        RfComplianceRequirement.PHONE_IDENTIFICATION_FLOW_APPROVED,
        RfComplianceRequirement.USER_BLOCKING_AND_OPT_OUT_IMPLEMENTED,
        RfComplianceRequirement.GOVERNMENT_MESSAGE_FLOW_ASSESSED,
        RfComplianceRequirement.GOVERNMENT_ANTI_FRAUD_INTEGRATION_ASSESSED,
    )

    private val publicLaunchRequirements = setOf(
        RfComplianceRequirement.PUBLIC_TERMS_AND_PRIVACY_NOTICE_APPROVED,
        RfComplianceRequirement.PUBLIC_REGISTRATION_ABUSE_CONTROLS_READY,
        RfComplianceRequirement.PUBLIC_CAPACITY_AND_RETENTION_TEST_PASSED,
    )

    fun assess(
        requestedMode: ComplianceMode,
        capabilities: ComplianceCapabilities,
    ): ComplianceReadiness {
        val required = buildSet {
            addAll(baselineRequirements)
            // The scope widens the set: organizer adds six requirements, while instant messaging
            // adds those six plus four messenger ones. Unassessed and personal-data-only scopes
            // add nothing beyond the baseline.
            when (capabilities.regulatoryScope) {
                RfRegulatoryScope.UNASSESSED,
                RfRegulatoryScope.PERSONAL_DATA_OPERATOR_ONLY,
                -> Unit
                RfRegulatoryScope.INFORMATION_DISTRIBUTION_ORGANIZER ->
                    addAll(organizerRequirements)
                RfRegulatoryScope.INSTANT_MESSAGING_SERVICE -> {
                    addAll(organizerRequirements)
                    addAll(messengerRequirements)
                }
            }
            // Public mode adds three launch requirements regardless of scope.
            if (requestedMode == ComplianceMode.PUBLIC_RF_READY) {
                addAll(publicLaunchRequirements)
            }
        }
        val missing = buildSet {
            addAll(required - capabilities.completed)
            // An unassessed scope always reports legal classification as missing, because it is
            // added back after the subtraction. Example: scope UNASSESSED, all five baseline items
            // completed, mode PRIVATE_CLOSED. The subtraction leaves nothing, yet missing ends up
            // holding LEGAL_CLASSIFICATION_APPROVED, so ready is false.
            if (capabilities.regulatoryScope == RfRegulatoryScope.UNASSESSED) {
                add(RfComplianceRequirement.LEGAL_CLASSIFICATION_APPROVED)
            }
        }
        return ComplianceReadiness(requestedMode, capabilities.regulatoryScope, missing)
    }

    fun activate(
        requestedMode: ComplianceMode,
        capabilities: ComplianceCapabilities,
    ): ComplianceMode {
        val readiness = assess(requestedMode, capabilities)
        if (!readiness.ready) throw ComplianceProfileNotReady(readiness)
        // The requested mode is returned unchanged only when missing is empty.
        return requestedMode
    }
}
