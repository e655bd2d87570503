/*
 * Store result pairing the expected space id with the catalog snapshot and legacy mappings.
 */
package app.superchat.messaging.server

data class PrincipalShadowRead(
    val expectedSpaceId: String,
    val catalog: PrincipalCatalogSnapshot,
    val legacyMappings: List<LegacyPrincipalMapping>,
)
