/*
 * Decides whether the principal shadow schema is ready by comparing supplied evidence against
 * fixed expectations. A disabled config or null evidence returns at once with a single diagnostic.
 * Otherwise every check runs and each failure adds its own diagnostic, so one call reports all
 * mismatches together. Ready is true only when no check fails, matching the invariant the
 * readiness result enforces.
 */
package app.superchat.messaging.server

object PrincipalShadowSchemaReadinessPolicy {
    /**
     * Requirements are every enum entry, so adding a table or index entry changes what evidence
     * must report.
     */
    private val requiredTables = PrincipalShadowSchemaTable.entries.toSet()
    private val requiredIndexes = PrincipalShadowSchemaIndex.entries.toSet()

    fun evaluate(
        config: PrincipalShadowSchemaReadinessConfig = PrincipalShadowSchemaReadinessConfig(),
        evidence: PrincipalShadowSchemaEvidence? = null,
    ): PrincipalShadowSchemaReadiness {
        // The config check comes first, so a disabled policy reports only DISABLED even when
        // evidence is null.
        if (!config.enabled) {
            return denied(PrincipalShadowSchemaDiagnostic.DISABLED)
        }
        if (evidence == null) {
            return denied(PrincipalShadowSchemaDiagnostic.EVIDENCE_MISSING)
        }
        // Insertion-ordered, so diagnostics follow check order; for example, head V062 plus one
        // DML privilege yields SCHEMA_HEAD_NOT_V063 then APPLICATION_DML_PRESENT.
        val diagnostics = linkedSetOf<PrincipalShadowSchemaDiagnostic>()

        if (evidence.schemaHead != PrincipalShadowSchemaHead.V063) {
            diagnostics += PrincipalShadowSchemaDiagnostic.SCHEMA_HEAD_NOT_V063
        }
        // Equality with all entries means any missing table fails this check, and an empty set
        // fails it too.
        if (evidence.tables != requiredTables) {
            diagnostics += PrincipalShadowSchemaDiagnostic.TABLE_SET_NOT_EXACT
        }
        if (evidence.indexes != requiredIndexes) {
            diagnostics += PrincipalShadowSchemaDiagnostic.INDEX_SET_NOT_EXACT
        }
        if (evidence.rowLevelSecurityEnabledTables != requiredTables) {
            diagnostics += PrincipalShadowSchemaDiagnostic.RLS_NOT_ENABLED
        }
        if (evidence.rowLevelSecurityForcedTables != requiredTables) {
            diagnostics += PrincipalShadowSchemaDiagnostic.RLS_NOT_FORCED
        }
        if (evidence.applicationSelectTables != requiredTables) {
            diagnostics += PrincipalShadowSchemaDiagnostic.APPLICATION_SELECT_NOT_EXACT
        }
        if (evidence.applicationDmlPrivileges.isNotEmpty()) {
            diagnostics += PrincipalShadowSchemaDiagnostic.APPLICATION_DML_PRESENT
        }
        if (evidence.applicationDefinerExecute.isNotEmpty()) {
            diagnostics += PrincipalShadowSchemaDiagnostic.APPLICATION_DEFINER_EXECUTE_PRESENT
        }
        if (evidence.publicDefinerExecute.isNotEmpty()) {
            diagnostics += PrincipalShadowSchemaDiagnostic.PUBLIC_DEFINER_EXECUTE_PRESENT
        }

        val resolved = diagnostics.toSet()
        return PrincipalShadowSchemaReadiness(
            ready = resolved.isEmpty(),
            diagnostics = resolved,
        )
    }

    private fun denied(
        diagnostic: PrincipalShadowSchemaDiagnostic,
    ): PrincipalShadowSchemaReadiness =
        PrincipalShadowSchemaReadiness(
            ready = false,
            diagnostics = setOf(diagnostic),
        )
}
