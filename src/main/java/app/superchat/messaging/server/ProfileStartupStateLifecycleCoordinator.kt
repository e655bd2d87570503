package app.superchat.messaging.server

private const val MaximumProfileStartupLifecycleTenantCohort = 128
/**
 * Same shape as ProfileStartupTenantId: 8 to 128 characters.
 */
internal val ProfileStartupLifecycleTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
/**
 * 64 lowercase hex characters, the hex form of SHA-256.
 */
internal val ProfileStartupLifecycleSha256 = Regex("^[a-f0-9]{64}$")
