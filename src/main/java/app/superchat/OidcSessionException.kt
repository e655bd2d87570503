package app.superchat

/**
 * A sign-in or session failure; code is the provider's error code or a fixed oidc_* code.
 */
class OidcSessionException(
    val code: String,
    cause: Throwable? = null,
) : Exception(code, cause)
