/*
 * Readiness evaluation is off by default, reporting only DISABLED until enabled.
 */
package app.superchat.messaging.server

data class PrincipalShadowSchemaReadinessConfig(
    val enabled: Boolean = false,
)
