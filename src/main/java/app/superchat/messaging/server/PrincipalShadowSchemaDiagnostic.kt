package app.superchat.messaging.server

/** Closed health diagnostics intentionally carry no names, identifiers, values, or error text. */
enum class PrincipalShadowSchemaDiagnostic {
    DISABLED,
    EVIDENCE_MISSING,
    SCHEMA_HEAD_NOT_V063,
    TABLE_SET_NOT_EXACT,
    INDEX_SET_NOT_EXACT,
    RLS_NOT_ENABLED,
    RLS_NOT_FORCED,
    APPLICATION_SELECT_NOT_EXACT,
    APPLICATION_DML_PRESENT,
    APPLICATION_DEFINER_EXECUTE_PRESENT,
    PUBLIC_DEFINER_EXECUTE_PRESENT,
}
