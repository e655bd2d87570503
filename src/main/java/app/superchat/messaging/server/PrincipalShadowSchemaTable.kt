/*
 * Six tables; readiness requires each in the table, row-level-security and select sets.
 */
package app.superchat.messaging.server

enum class PrincipalShadowSchemaTable {
    PRINCIPALS,
    PRINCIPAL_EXTERNAL_BINDINGS,
    SPACES,
    SPACE_MEMBERSHIPS,
    PRINCIPAL_LEGACY_USER_MAPPINGS,
    PRINCIPAL_CATALOG_EVENTS,
}
