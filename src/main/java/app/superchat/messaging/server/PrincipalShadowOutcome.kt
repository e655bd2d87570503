package app.superchat.messaging.server

/**
 * Shadow-mode comparison outcome between the legacy principal mapping and the
 * external-authority catalog snapshot.
 */
enum class PrincipalShadowOutcome {
    MATCH,
    EXTERNAL_AUTHORITY_MISSING,
    /**
     * Also returned when the store read fails or yields no catalog.
     */
    CATALOG_DENIED,
    LEGACY_MAPPING_AMBIGUOUS,
    LEGACY_MAPPING_MISMATCH,
}
