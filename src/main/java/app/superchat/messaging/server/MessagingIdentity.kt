package app.superchat.messaging.server

/**
 * The authenticated caller of a repository operation. The external issuer and subject are both
 * present for an identity-provider sign-in, and the session binding for a bound session.
 */
data class MessagingIdentity(
    val tenantId: String,
    val userId: String,
    val externalIdentityIssuer: String? = null,
    val externalIdentitySubject: String? = null,
    val authenticationSessionBinding: String? = null,
)
