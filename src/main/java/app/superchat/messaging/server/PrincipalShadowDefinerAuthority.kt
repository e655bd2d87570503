/*
 * Names the three privileged operations: bootstrapping the personal catalog and revoking a space
 * membership or an external binding.
 */
package app.superchat.messaging.server

enum class PrincipalShadowDefinerAuthority {
    BOOTSTRAP_PERSONAL_PRINCIPAL_CATALOG,
    REVOKE_PRINCIPAL_SPACE_MEMBERSHIP,
    REVOKE_EXTERNAL_PRINCIPAL_BINDING,
}
