/*
 * Signs the user in with OpenID Connect through AppAuth, using the authorization code flow with an
 * S256 PKCE challenge, and turns the tokens into MessagingAuthSession values saved in
 * AndroidSessionVault. authorizationIntent builds the request for AndroidOidcWebViewActivity;
 * completeAuthorization takes the returned intent, exchanges the code, checks the ID token claims
 * with parseOidcIdentity and persists the result. restore and freshSession go through AuthState's
 * fresh-token action and persist each access token with its expiry and the serialized AuthState. A
 * Mutex guards the in-memory AuthState and identity, and vault calls run on the IO dispatcher.
 */
package app.superchat

import java.nio.charset.StandardCharsets
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.superchat.messaging.client.MessagingAuthSession
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse

private const val MaxDisplayNameChars = 80
private val SafeSubject = Regex("")
private val JwtPart = Regex("")

/**
 * These OAuth error codes mean retrying the refresh cannot succeed; restore clears the vault only
 * for them.
 */
internal fun OidcSessionException.isTerminalSessionFailure(): Boolean =
    code in setOf("invalid_grant", "invalid_client", "unauthorized_client")

internal fun parseOidcIdentity(
    idToken: String,
    expectedIssuer: String,
    expectedAudience: String,
): OidcIdentity {
    // Size and whitespace are checked before any splitting or decoding, bounding the work done on
    // oversized input.
    require(idToken.length in 1..16_384 && idToken.none(Char::isWhitespace)) {
        "oidc_id_token_invalid"
    }
    val parts = idToken.split(*charArrayOf())
    // Exactly three segments must be present; only the payload at index 1 is decoded.
    require(parts.size == 3 && parts.all(JwtPart::matches)) { "oidc_id_token_invalid" }
    val claims = decodeJwtObject(parts[1])
    val issuer = requiredString(claims, "").trimEnd(*charArrayOf())
    require(issuer == expectedIssuer.trimEnd(*charArrayOf())) { "oidc_id_token_issuer_mismatch" }
    // audiences accepts a single string or an array, so both claim shapes pass when they contain
    // the expected audience.
    require(expectedAudience in audiences(claims)) { "oidc_id_token_audience_mismatch" }
    val subject = requiredString(claims, "sub")
    require(SafeSubject.matches(subject)) { "oidc_id_token_subject_invalid" }
    // The first of name and preferred_username that is non-empty after trimming wins, capped at 80
    // characters; for example a blank name with preferred_username "alice" gives "alice", and if
    // both are missing the subject is used.
    val name = listOf("name", "preferred_username")
        .firstNotNullOfOrNull { key -> optionalString(claims, key)?.trim()?.takeIf(String::isNotEmpty) }
        ?.take(MaxDisplayNameChars)
        ?: subject.take(MaxDisplayNameChars)
    // Control characters are rejected even in the subject fallback, and only after truncation.
    require(name.isNotEmpty() && name.none(Char::isISOControl)) {
        "oidc_id_token_display_name_invalid"
    }
    return OidcIdentity(userId = subject, displayName = name)
}

private fun decodeJwtObject(value: String): JsonObject {
    val bytes = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
        ?: error("oidc_id_token_invalid")
    require(bytes.size in 2..12_288) { "oidc_id_token_invalid" }
    // Re-encoding without padding must give back the input, so padded or non-canonical encodings
    // are rejected: "e30" decodes to {} and re-encodes to itself, while "e30=" decodes the same
    // but fails here.
    require(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value) {
        "oidc_id_token_noncanonical"
    }
    // Invalid JSON, or a payload that is not an object, throws from kotlinx.serialization.
    return Json.parseToJsonElement(String(bytes, StandardCharsets.UTF_8)).jsonObject
}

/**
 * A missing, null or blank claim fails with the claim name in the message.
 */
private fun requiredString(values: JsonObject, name: String): String =
    optionalString(values, name)?.takeIf(String::isNotBlank) ?: error("oidc_id_token_claim_$name")

/**
 * jsonPrimitive throws when the claim is an object or array; a JSON null yields null.
 */
private fun optionalString(values: JsonObject, name: String): String? =
    values[name]?.jsonPrimitive?.contentOrNull

/**
 * A missing claim gives an empty set, so the audience check in parseOidcIdentity fails; array
 * entries that are JSON null are dropped.
 */
private fun audiences(values: JsonObject): Set<String> = when (val value = values[""]) {
    is JsonArray -> value.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
    else -> value?.jsonPrimitive?.contentOrNull?.let { setOf(it) }.orEmpty()
}

internal class AndroidOidcSessionManager(
    context: Context,
    private val vault: AndroidSessionVault,
) : Closeable {
    private val applicationContext = context.applicationContext
    private val authorizationService = AuthorizationService(applicationContext)
    /**
     * Serializes every method that reads or changes authorizationState and identity;
     * authorizationIntent does not take it since it touches neither.
     */
    private val stateMutex = Mutex()

    /**
     * Set together after a successful sign-in or restore and cleared together on failure or clear;
     * freshSession needs both.
     */
    private var authorizationState: AuthState? = null
    private var identity: OidcIdentity? = null

    fun isConfigured(): Boolean =
        "https://identity.example/id/realms/superchat-pilot".isNotBlank() && "YOUR_OIDC_CLIENT_ID".isNotBlank()

    /**
     * Discovery is fetched from the issuer on every call. The PKCE verifier travels inside the
     * serialized request, and createTokenExchangeRequest later takes it from the response's
     * request.
     */
    suspend fun authorizationIntent(): Intent {
        checkConfigured()
        val configuration = fetchConfiguration()
        val verifier = CodeVerifierUtil.generateRandomCodeVerifier()
        check(CodeVerifierUtil.getCodeVerifierChallengeMethod() == "S256") { "oidc_pkce_s256_unavailable" }
        val request = AuthorizationRequest.Builder(
            configuration,
            "YOUR_OIDC_CLIENT_ID",
            ResponseTypeValues.CODE,
            Uri.parse("app.superchat:/oauth2redirect"),
        )
            .setScopes("openid", "profile", "offline_access")
            .setCodeVerifier(verifier, CodeVerifierUtil.deriveCodeVerifierChallenge(verifier), "S256")
            .build()
        return Intent(applicationContext, AndroidOidcWebViewActivity::class.java)
            .putExtra("app.superchat.oidc.REQUEST", request.jsonSerializeString())
    }

    suspend fun completeAuthorization(intent: Intent): MessagingAuthSession = stateMutex.withLock {
        checkConfigured()
        val response = AuthorizationResponse.fromIntent(intent)
        val exception = AuthorizationException.fromIntent(intent)
        // Without a response the flow fails with the error's code, or with
        // oidc_authorization_cancelled when the intent carries no error either.
        val codeResponse = response ?: throw OidcSessionException(exception?.error ?: "oidc_authorization_cancelled", exception)
        val state = AuthState(codeResponse, exception)
        val tokenResponse = exchangeCode(codeResponse)
        state.update(tokenResponse, null)
        val idToken = state.idToken ?: throw OidcSessionException("oidc_id_token_missing")
        // The identity is validated before any field is assigned, so a failed check leaves the
        // previous state in place.
        val nextIdentity = parseOidcIdentity(
            idToken,
            "https://identity.example/id/realms/superchat-pilot",
            "YOUR_OIDC_CLIENT_ID",
        )
        authorizationState = state
        identity = nextIdentity
        // The access token from the code exchange is used as is, without a refresh.
        return@withLock persistFreshSession(state, nextIdentity)
    }

    suspend fun restore(stored: StoredMessagingSession): MessagingAuthSession? = stateMutex.withLock {
        // A stored session without AuthState JSON is returned unchanged, with no refresh and no
        // in-memory state.
        val stateJson = stored.authorizationStateJson ?: return@withLock stored.session
        if (!isConfigured()) {
            vaultOnIo { it.clear() }
            return@withLock null
        }
        // Unreadable AuthState JSON cannot be recovered, so the vault is wiped.
        val state = try {
            AuthState.jsonDeserialize(stateJson)
        } catch (_: Exception) {
            vaultOnIo { it.clear() }
            return@withLock null
        }
        // Fields are set before the refresh so freshSession works after a successful restore; the
        // catch below resets them on failure.
        authorizationState = state
        identity = OidcIdentity(stored.session.userId, stored.session.displayName)
        try {
            refreshAndPersist(state, requireNotNull(identity))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // Any failure clears the in-memory state, even when the stored session is kept; an
            // expired-token failure from persistSession is not terminal and is rethrown.
            authorizationState = null
            identity = null
            // Only terminal failures drop the stored session; others are rethrown so it can be retried.
            if (failure is OidcSessionException && failure.isTerminalSessionFailure()) {
                vaultOnIo { it.clear() }
                null
            } else {
                throw failure
            }
        }
    }

    /**
     * Needs a prior completeAuthorization or restore; each call runs the fresh-token action and
     * saves the session again.
     */
    suspend fun freshSession(): MessagingAuthSession = stateMutex.withLock {
        val state = authorizationState ?: throw OidcSessionException("oidc_session_missing")
        val currentIdentity = identity ?: throw OidcSessionException("oidc_identity_missing")
        return@withLock refreshAndPersist(state, currentIdentity)
    }

    /**
     * Returns null when state, configuration, ID token or end-session endpoint is missing;
     * building the intent changes neither state nor vault.
     */
    suspend fun endSessionIntent(): Intent? = stateMutex.withLock {
        val state = authorizationState ?: return@withLock null
        val configuration = state.authorizationServiceConfiguration ?: return@withLock null
        val idToken = state.idToken ?: return@withLock null
        if (configuration.endSessionEndpoint == null) return@withLock null
        val request = EndSessionRequest.Builder(configuration)
            .setIdTokenHint(idToken)
            .setPostLogoutRedirectUri(Uri.parse("app.superchat:/oauth2redirect"))
            .build()
        return@withLock Intent(applicationContext, AndroidOidcWebViewActivity::class.java)
            .putExtra("app.superchat.oidc.END_SESSION_REQUEST", request.jsonSerializeString())
    }

    suspend fun clear() = stateMutex.withLock {
        authorizationState = null
        identity = null
        vaultOnIo { it.clear() }
    }

    override fun close() {
        authorizationService.dispose()
    }

    /**
     * Bridges AppAuth's discovery callback into a suspend call; cancelling the coroutine does not
     * stop the fetch, it only makes the later callback a no-op.
     */
    private suspend fun fetchConfiguration(): AuthorizationServiceConfiguration =
        suspendCancellableCoroutine { continuation ->
            AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse("https://identity.example/id/realms/superchat-pilot"),
                object : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
                    override fun onFetchConfigurationCompleted(
                        configuration: AuthorizationServiceConfiguration?,
                        exception: AuthorizationException?,
                    ) {
                        if (!continuation.isActive) return
                        if (configuration != null) {
                            continuation.resume(configuration)
                        } else {
                            continuation.resumeWithException(OidcSessionException(exception?.error ?: "oidc_discovery_failed", exception))
                        }
                    }
                },
            )
        }

    /**
     * Same bridging for the code-for-token exchange, using the shared authorizationService.
     */
    private suspend fun exchangeCode(response: AuthorizationResponse): TokenResponse =
        suspendCancellableCoroutine { continuation ->
            authorizationService.performTokenRequest(
                response.createTokenExchangeRequest(),
                object : AuthorizationService.TokenResponseCallback {
                    override fun onTokenRequestCompleted(
                        response: TokenResponse?,
                        exception: AuthorizationException?,
                    ) {
                        if (!continuation.isActive) return
                        if (response != null) {
                            continuation.resume(response)
                        } else {
                            continuation.resumeWithException(OidcSessionException(exception?.error ?: "oidc_token_exchange_failed", exception))
                        }
                    }
                },
            )
        }

    /**
     * Success needs an access token and no exception. AppAuth refreshes only when it judges the
     * token stale and updates state in place, which is why state is serialized afterwards.
     */
    private suspend fun refreshAndPersist(state: AuthState, currentIdentity: OidcIdentity): MessagingAuthSession {
        val accessToken = suspendCancellableCoroutine<String> { continuation ->
            state.performActionWithFreshTokens(
                authorizationService,
                object : AuthState.AuthStateAction {
                    override fun execute(accessToken: String?, idToken: String?, exception: AuthorizationException?) {
                        if (!continuation.isActive) return
                        if (accessToken != null && exception == null) {
                            continuation.resume(accessToken)
                        } else {
                            continuation.resumeWithException(OidcSessionException(exception?.error ?: "oidc_token_refresh_failed", exception))
                        }
                    }
                },
            )
        }
        return persistSession(state, currentIdentity, accessToken)
    }

    private suspend fun persistFreshSession(state: AuthState, currentIdentity: OidcIdentity): MessagingAuthSession {
        val accessToken = state.accessToken ?: throw OidcSessionException("oidc_access_token_missing")
        return persistSession(state, currentIdentity, accessToken)
    }

    private suspend fun persistSession(
        state: AuthState,
        currentIdentity: OidcIdentity,
        accessToken: String,
    ): MessagingAuthSession {
        // AppAuth gives the expiry in epoch milliseconds; both sides are truncated to whole
        // seconds. With expiry 1,000,030,500 ms and now 1,000,000 s, expirySeconds is 1,000,030,
        // which equals now plus 30, so the token is rejected.
        val expiryMillis = state.accessTokenExpirationTime ?: throw OidcSessionException("oidc_access_token_expiry_missing")
        val expirySeconds = expiryMillis / 1000
        val now = System.currentTimeMillis() / 1000
        // Reject tokens that would expire within the safety margin.
        if (expirySeconds <= now + AccessTokenExpirySafetySeconds) {
            throw OidcSessionException("oidc_access_token_expired")
        }
        val session = MessagingAuthSession(
            token = accessToken,
            userId = currentIdentity.userId,
            displayName = currentIdentity.displayName,
            trusted = true,
        )
        // The session is returned only after the save succeeds; a vault failure propagates
        // instead.
        vaultOnIo { it.save(session, expirySeconds, state.jsonSerializeString()) }
        return session
    }

    private fun checkConfigured() {
        if (!isConfigured()) throw OidcSessionException("identity_provider_not_configured")
    }

    /**
     * Every vault call goes through here so blocking storage work runs on the IO dispatcher.
     */
    private suspend fun <T> vaultOnIo(block: (AndroidSessionVault) -> T): T =
        withContext(Dispatchers.IO) { block(vault) }

    private companion object {
        const val AccessTokenExpirySafetySeconds = 30L
    }
}
