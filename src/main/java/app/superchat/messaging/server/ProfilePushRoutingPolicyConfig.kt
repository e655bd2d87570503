/*
 * Holds the routing switch and tenant allow-list; construction throws unless every tenant id
 * matches ProfilePushCatalogId.
 */
package app.superchat.messaging.server

data class ProfilePushRoutingPolicyConfig(val enabled: Boolean = false, val tenantIds: Set<String> = emptySet()) {
  init { require(tenantIds.all(ProfilePushCatalogId::matches)) { "profile_push_tenant_cohort_invalid" } }
}
