/*
 * Reasons a principal session context provider can give for refusing to produce a context.
 */
package app.superchat.messaging.server

enum class PrincipalSessionContextProviderDenial {
    EXTERNAL_AUTHORITY_MISSING,
    STORE_UNAVAILABLE,
    OPERATION_TIMED_OUT,
    AUTHORITY_OVERSIZED,
    PROJECTION_DENIED,
}
