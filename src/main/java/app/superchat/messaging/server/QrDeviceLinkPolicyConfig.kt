/*
 * Policy settings, validated on construction: off with an empty cohort by default, tenant ids must
 * fit QrLinkCatalogId, and the lifetime must be 30 to 300 seconds.
 */
package app.superchat.messaging.server

internal data class QrDeviceLinkPolicyConfig(
    val enabled: Boolean = false,
    val tenantIds: Set<String> = emptySet(),
    val lifetimeSeconds: Long = 120L,
) {
    init {
        require(tenantIds.all(QrLinkCatalogId::matches)) {
            "qr_link_tenant_cohort_invalid"
        }
        require(lifetimeSeconds in 30L..300L) {
            "qr_link_lifetime_invalid"
        }
    }
}
