/*
 * Result of a readiness check; construction throws unless ready is true exactly when diagnostics
 * is empty.
 */
package app.superchat.messaging.server

class PrincipalShadowSchemaReadiness(
    val ready: Boolean,
    diagnostics: Set<PrincipalShadowSchemaDiagnostic>,
) {
    val diagnostics: Set<PrincipalShadowSchemaDiagnostic> = diagnostics.toSet()

    init {
        require(ready == diagnostics.isEmpty()) { "principal_shadow_schema_readiness_inconsistent" }
    }
}
