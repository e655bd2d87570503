/*
 * Validated input for one shadow store read, with a redacted string form.
 */
package app.superchat.messaging.server

data class PrincipalShadowReadRequest(
    val tenantId: String,
    val reference: ExternalIdentityReference,
    val legacyUserId: String,
) {
    init {
        // A 129-character tenant id fails here, while lengths 1 to 128 pass.
        require(tenantId.isNotBlank() && tenantId.length <= 128) { "principal_shadow_tenant_invalid" }
        // Control characters such as newlines are rejected anywhere in the legacy user id.
        require(legacyUserId.isNotBlank() && legacyUserId.length <= 256 &&
            legacyUserId.none(Char::isISOControl)) { "principal_shadow_legacy_user_invalid" }
    }

    // Keeps identity values out of the diagnostic representation.
    override fun toString(): String = "PrincipalShadowReadRequest(REDACTED)"
}
