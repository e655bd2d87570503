package app.superchat

/**
 * Who signed in: the ID token's subject, which serves as the messaging user id, and the name
 * shown for them.
 */
internal data class OidcIdentity(
    val userId: String,
    val displayName: String,
)
