/*
 * The readiness policy requires the evidence index set to hold both entries exactly.
 */
package app.superchat.messaging.server

enum class PrincipalShadowSchemaIndex {
    PRINCIPAL_BINDINGS_REVOKE,
    SPACE_MEMBERSHIPS_REVOKE,
}
