/*
 * Pairs a table with a DML privilege; any such pair blocks readiness.
 */
package app.superchat.messaging.server

data class PrincipalShadowTablePrivilege(
    val table: PrincipalShadowSchemaTable,
    val privilege: PrincipalShadowDmlPrivilege,
)
