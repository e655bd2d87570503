/*
 * Maps a legacy user id within a tenant to a principal id. Construction throws
 * IllegalArgumentException unless both ids match their patterns and the legacy id is non-blank, at
 * most 256 characters and free of control characters.
 */
package app.superchat.messaging.server

data class LegacyPrincipalMapping(
    val tenantId: String,
    val legacyUserId: String,
    val principalId: String,
) {
    init {
        require(CatalogId.matches(tenantId)) { "principal_legacy_tenant_invalid" }
        require(legacyUserId.isNotBlank() && legacyUserId.length <= 256 && legacyUserId.none(Char::isISOControl)) {
            "principal_legacy_user_invalid"
        }
        require(PrincipalId.matches(principalId)) { "principal_legacy_principal_invalid" }
    }
}
