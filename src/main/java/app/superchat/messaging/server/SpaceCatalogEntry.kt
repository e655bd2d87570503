/*
 * Describes one catalogued space; the init checks run on construction and on copy(), so every
 * instance has passed them.
 */
package app.superchat.messaging.server

public data class SpaceCatalogEntry public constructor(
    val tenantId: String,
    val spaceId: String,
    val product: SpaceProduct,
    val edition: SpaceEdition,
    val deploymentId: String,
    val policyRevision: Long,
    val availableCapabilities: Set<String>,
    val state: SpaceState = SpaceState.Active,
) {
    init {
        // A failure throws IllegalArgumentException carrying the message shown.
        require(tenantId.matches(CatalogId) && spaceId.matches(CatalogId) && deploymentId.matches(CatalogId)) {
            "space_catalog_id_invalid"
        }
        // Zero fails, so the first valid revision is 1.
        require(policyRevision > 0) { "space_policy_revision_invalid" }
        // An empty capability set passes, because all() is true on an empty set.
        require(availableCapabilities.all { it.matches(Capability) }) { "space_capability_invalid" }
        // A Personal product needs the Personal edition, while Corp takes any other edition; for
        // example, Corp with Dedicated passes and Corp with Personal fails.
        require((product == SpaceProduct.Personal && edition == SpaceEdition.Personal) ||
            (product == SpaceProduct.Corp && edition != SpaceEdition.Personal)) {
            "space_product_edition_mismatch"
        }
    }
}
