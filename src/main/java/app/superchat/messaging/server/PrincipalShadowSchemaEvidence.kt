/*
 * Holds the schema facts that PrincipalShadowSchemaReadinessPolicy checks: five table and index
 * sets must each equal all entries of their enum, and three privilege and execute sets must be
 * empty.
 */
package app.superchat.messaging.server

data class PrincipalShadowSchemaEvidence(
    val schemaHead: PrincipalShadowSchemaHead,
    val tables: Set<PrincipalShadowSchemaTable>,
    val indexes: Set<PrincipalShadowSchemaIndex>,
    val rowLevelSecurityEnabledTables: Set<PrincipalShadowSchemaTable>,
    val rowLevelSecurityForcedTables: Set<PrincipalShadowSchemaTable>,
    val applicationSelectTables: Set<PrincipalShadowSchemaTable>,
    val applicationDmlPrivileges: Set<PrincipalShadowTablePrivilege>,
    val applicationDefinerExecute: Set<PrincipalShadowDefinerAuthority>,
    val publicDefinerExecute: Set<PrincipalShadowDefinerAuthority>,
)
