/*
 * Runs an OpenID Connect authorization or end-session request inside an embedded WebView and
 * returns the outcome to the caller as an activity result. onCreate deserializes exactly one
 * request from the intent extras, fingerprints its serialized text and rejects restored state
 * saved for a different request. Every navigation then goes through handleNavigation, which
 * completes on a match with the redirect URI, sends some authorization links to external apps, or
 * blocks pages outside the issuer host and port. complete and cancel share the completed flag, so
 * only the first of them sets a result. Top-level helpers validate URIs, compare strings in
 * constant time and save or restore the pending external handoff.
 */
package app.superchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.EndSessionRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.heading
import java.net.URI
import java.security.MessageDigest

/**
 * Activity that shows a header bar, an optional handoff status banner and one WebView, and
 * finishes with RESULT_OK or RESULT_CANCELED.
 */
internal class AndroidOidcWebViewActivity : ComponentActivity() {
    /**
     * Set by createBrowser and read by the back handler and the banner's refresh action, which
     * both do nothing before the browser exists.
     */
    private var webView: WebView? = null
    private var authorizationRequest: AuthorizationRequest? = null
    private var endSessionRequest: EndSessionRequest? = null
    /**
     * Guards complete and cancel so that a later callback, back press or SSL error cannot
     * overwrite the first result or call finish again.
     */
    private var completed = false
    /**
     * Stays empty until onCreate hashes the serialized request; onSaveInstanceState writes it and
     * restoreExternalHandoff compares against it.
     */
    private var requestFingerprint = ""
    /**
     * Compose state, so assigning it from handleNavigation recomposes the screen and shows
     * ExternalHandoffStatus above the browser.
     */
    private var pendingHandoff: ExternalOidcHandoffState? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // A string that fails to deserialize becomes null instead of throwing, and the check below
        // then treats it as missing.
        authorizationRequest = intent.getStringExtra("app.superchat.oidc.REQUEST")?.let { request ->
            runCatching { AuthorizationRequest.jsonDeserialize(request) }.getOrNull()
        }
        endSessionRequest = intent.getStringExtra("app.superchat.oidc.END_SESSION_REQUEST")?.let { request ->
            runCatching { EndSessionRequest.jsonDeserialize(request) }.getOrNull()
        }
        // Exactly one request must be present: both missing or both set cancels before any UI is
        // built.
        if ((authorizationRequest == null) == (endSessionRequest == null)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The authorization extra is hashed when present, otherwise the end-session extra;
        // oidcRequestFingerprint throws if the text breaks its length or control-character rules.
        requestFingerprint = oidcRequestFingerprint(
            requireNotNull(
                intent.getStringExtra("app.superchat.oidc.REQUEST")
                    ?: intent.getStringExtra("app.superchat.oidc.END_SESSION_REQUEST"),
            ),
        )
        // Restored state must belong to the same request.
        savedInstanceState?.getString("oidc_request_fingerprint")?.let { savedFingerprint ->
            if (!secureEquals(requestFingerprint, savedFingerprint)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }
        }
        // Restores the banner only when the saved handoff carries this request's fingerprint.
        pendingHandoff = savedInstanceState?.let { bundle ->
            bundle.restoreExternalHandoff(requestFingerprint)
        }
        // Exactly one request is non-null at this point, so this is the URI of whichever flow was
        // started.
        val authorizationUri = (authorizationRequest?.toUri() ?: endSessionRequest?.toUri()).toString()
        // Post-logout redirect in the end-session flow; both flows use this value to detect the
        // callback.
        val redirectUri = (authorizationRequest?.redirectUri ?: endSessionRequest?.postLogoutRedirectUri).toString()
        // isAllowedOidcPage compares only the scheme, host and effective port of this value, so
        // its path does not restrict which pages load.
        val issuerOrigin = "https://identity.example/id/realms/superchat-pilot"
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back first walks the WebView history and cancels the flow only once there is no
                // page left to return to.
                override fun handleOnBackPressed() {
                    val currentWebView = webView
                    if (currentWebView?.canGoBack() == true) {
                        currentWebView.goBack()
                    } else {
                        cancel()
                    }
                }
            },
        )
        setContent {
            SuperchatAndroidTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(androidBackground)
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (authorizationRequest != null) "Вход" else "Выход из аккаунта",
                            modifier = Modifier.padding(start = 6.dp).weight(1f),
                            color = androidInk,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        IconButton(
                            onClick = ::cancel,
                            modifier = Modifier
                                .size(48.dp)
                                .semantics { contentDescription = "Закрыть вход" },
                        ) {
                            AndroidIcon(
                                "back",
                                modifier = Modifier.size(22.dp),
                                tint = androidTabActive,
                            )
                        }
                    }
                    // The time is read during composition, so the expired state only changes when
                    // something triggers a recomposition.
                    pendingHandoff?.let { handoff ->
                        val now = System.currentTimeMillis()
                        ExternalHandoffStatus(
                            state = handoff,
                            nowEpochMillis = now,
                            onRefresh = {
                                webView?.reload()
                            },
                        )
                    }
                    // remember keeps a single WebView across recompositions; a second
                    // createBrowser call would replace the webView field.
                    val view = remember {
                        createBrowser(issuerOrigin, redirectUri)
                    }
                    AndroidView(
                        factory = { view },
                        modifier = Modifier.fillMaxSize(),
                        update = { currentView ->
                            if (currentView.url == null) {
                                currentView.loadUrl(authorizationUri)
                            }
                        },
                    )
                    // When the view leaves composition, loading stops, the page is blanked and
                    // history cleared before destroy releases the view.
                    DisposableEffect(view) {
                        onDispose {
                            view.stopLoading()
                            view.loadUrl("about:blank")
                            view.clearHistory()
                            view.removeAllViews()
                            view.destroy()
                        }
                    }
                }
            }
        }
    }

    /**
     * The fingerprint is always saved and the handoff fields only while a handoff is pending; the
     * literal keys equal the Saved* constants that restoreExternalHandoff reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("oidc_request_fingerprint", requestFingerprint)
        pendingHandoff?.let { state ->
            outState.putString("oidc_handoff_fingerprint", state.requestFingerprint)
            outState.putString("oidc_handoff_channel", state.channel.name)
            outState.putLong("oidc_handoff_started_at", state.startedAtEpochMillis)
        }
    }

    /**
     * Builds the browser with scripts and DOM storage on, local file and content access off, no
     * popups, no cache, no mixed content and no saved form data.
     */
    private fun createBrowser(issuerOrigin: String, redirectUri: String): WebView {
        val view = WebView(this)
        webView = view
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        view.setBackgroundColor(Color.rgb(0xFF, 0xFD, 0xF8))
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            @Suppress("DEPRECATION")
            run {
                saveFormData = false
                savePassword = false
            }
        }
        // CookieManager is shared by the whole process, so setAcceptCookie affects every WebView,
        // while third-party cookies are refused only for this view.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, false)
        }
        // Static setting that turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera, microphone and other page permission requests are always denied.
                request.deny()
            }
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Returning true stops the WebView from loading the URL.
                return handleNavigation(request.url, issuerOrigin, redirectUri)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Also catches callback URLs that start loading without passing
                // shouldOverrideUrlLoading; the completed flag makes a second match harmless.
                if (isExactOidcCallback(url, redirectUri)) complete(Uri.parse(url))
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Any certificate error aborts the load and cancels the whole flow instead of
                // proceeding.
                handler.cancel()
                cancel()
            }
        }
        // Download requests are swallowed, so the browser never saves files.
        view.setDownloadListener { _, _, _, _, _ -> }
        return view
    }

    /**
     * Returns true to block a load. The redirect URI completes the flow; a recognized handoff link
     * is opened outside the app and always blocked here; an https page on the issuer host and port
     * returns false and loads; everything else is blocked.
     */
    private fun handleNavigation(uri: Uri, issuerOrigin: String, redirectUri: String): Boolean {
        val value = uri.toString()
        if (isExactOidcCallback(value, redirectUri)) {
            complete(uri)
            return true
        }
        // Handoffs apply only to authorization; during end-session such links fall through to the
        // issuer check.
        if (authorizationRequest != null) {
            externalOidcHandoff(value, "")?.let { handoff ->
                if (launchExternalHandoff(handoff)) {
                    // The banner appears only when an external app actually started, but the link
                    // stays blocked in the WebView either way.
                    pendingHandoff = ExternalOidcHandoffState(
                        channel = handoff.channel,
                        startedAtEpochMillis = System.currentTimeMillis(),
                        requestFingerprint = requestFingerprint,
                    )
                }
                return true
            }
        }
        return !isAllowedOidcPage(value, issuerOrigin)
    }

    private fun launchExternalHandoff(handoff: ExternalOidcHandoff): Boolean {
        // Telegram links open with ACTION_VIEW, and call links open the dialer with ACTION_DIAL,
        // which fills in the number without placing the call.
        val action = when (handoff.channel) {
            ExternalOidcHandoffChannel.Telegram -> Intent.ACTION_VIEW
            ExternalOidcHandoffChannel.VerificationCall -> Intent.ACTION_DIAL
        }
        val intent = Intent(action, Uri.parse(handoff.target))
        if (handoff.channel == ExternalOidcHandoffChannel.Telegram) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // Returns false when no activity can handle the intent or when startActivity throws, so no
        // banner is shown for a launch that failed.
        return intent.resolveActivity(packageManager) != null &&
            runCatching {
                startActivity(intent)
                true
            }.getOrDefault(false)
    }

    /**
     * The end-session flow succeeds only when the returned state equals the request's state, where
     * two nulls count as equal. The authorization flow always returns RESULT_OK, and its intent
     * carries either an AppAuth exception or the response, so the caller decides from the intent.
     */
    private fun complete(uri: Uri) {
        if (completed) return
        completed = true
        val request = authorizationRequest
        if (request == null) {
            val expectedState = endSessionRequest?.state
            val returnedState = uri.getQueryParameter("state")
            if (secureEquals(expectedState, returnedState)) {
                setResult(Activity.RESULT_OK)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
            return
        }
        // An error parameter takes precedence even when the redirect also carries a code.
        val result = if (uri.getQueryParameter("error") != null) {
            AuthorizationException.fromOAuthRedirect(uri).toIntent()
        } else {
            val response = AuthorizationResponse.Builder(request).fromUri(uri).build()
            // A state that differs from the request's becomes STATE_MISMATCH instead of a
            // response.
            if (!secureEquals(request.state, response.state)) {
                AuthorizationException
                    .fromTemplate(
                        AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH,
                        null,
                    )
                    .toIntent()
            } else {
                response.toIntent()
            }
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Uses the same completed flag as complete, so cancelling after a result has been set does
     * nothing.
     */
    private fun cancel() {
        if (completed) return
        completed = true
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}

/**
 * Same text as the key onCreate reads the authorization request from.
 */
internal const val EmbeddedOidcRequestExtra = "app.superchat.oidc.REQUEST"

internal const val EmbeddedOidcEndSessionRequestExtra =
    "app.superchat.oidc.END_SESSION_REQUEST"

/**
 * Equals five minutes in milliseconds.
 */
private const val ExternalHandoffTimeoutMillis = 300_000L

private const val SavedHandoffChannel = "oidc_handoff_channel"

private const val SavedHandoffStartedAt = "oidc_handoff_started_at"

private const val SavedHandoffFingerprint = "oidc_handoff_fingerprint"

/**
 * Same text as the key onCreate and onSaveInstanceState use for the request fingerprint.
 */
private const val SavedRequestFingerprint = "oidc_request_fingerprint"

@Composable
internal fun ExternalHandoffStatus(
    state: ExternalOidcHandoffState,
    nowEpochMillis: Long,
    onRefresh: () -> Unit,
) {
    // Expiry is judged against the time the caller passes in, and the colors, texts and button
    // label switch on it.
    val expired = state.isExpired(nowEpochMillis)
    Surface(color = if (expired) androidPaper else androidBackground) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    expired -> "Проверка заняла слишком много времени"
                    state.channel == ExternalOidcHandoffChannel.Telegram ->
                        "Проверяем подтверждение Telegram"
                    else -> "Проверяем звонок"
                },
                modifier = Modifier.semantics { heading() },
                color = androidInk,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = if (expired) {
                    "Вернитесь к форме и повторите проверку звонком."
                } else {
                    "После возврата подтверждение продолжится автоматически. Если статус не изменился, обновите форму."
                },
                modifier = Modifier.padding(top = 4.dp),
                color = androidMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The parent passes a reload of the WebView as onRefresh, so the form refreshes
            // without resetting the handoff state.
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 8.dp),
            ) {
                Text(if (expired) "Обновить форму" else "Обновить статус")
            }
        }
    }
}

/**
 * Any parse or validation exception yields null, so malformed links are never handed off. The
 * call-number branch is checked first; the Telegram branch runs only when the configured bot
 * username passes both checks.
 */
internal fun externalOidcHandoff(
    target: String,
    configuredTelegramBotUsername: String,
): ExternalOidcHandoff? = try {
    val uri = URI(target)
    when {
        // The number is taken from the raw scheme-specific part, and the link must have no query
        // or fragment.
        uri.scheme.equals("", ignoreCase = true) &&
            E164ServiceNumber.matches(uri.rawSchemeSpecificPart) &&
            uri.rawQuery == null &&
            uri.rawFragment == null ->
            ExternalOidcHandoff(
                ExternalOidcHandoffChannel.VerificationCall,
                "${uri.rawSchemeSpecificPart}",
            )
        configuredTelegramBotUsername
            .matches(TelegramBotUsername) &&
            configuredTelegramBotUsername.endsWith("", ignoreCase = true) ->
            uri.validatedTelegramHandoff(configuredTelegramBotUsername)
        else -> null
    }
} catch (_: Throwable) {
    null
}

/**
 * The query must pass parseStrictQuery before either scheme branch runs. The https form needs the
 * effective port 443, a path equal to the bot username after its leading slash, no user info or
 * fragment, and exactly one parameter, a start value matching the nonce pattern. The other form
 * needs host resolve, an empty path, and exactly two parameters: domain equal to the bot username
 * and a valid start.
 */
private fun URI.validatedTelegramHandoff(
    botUsername: String,
): ExternalOidcHandoff? {
    val queryValues = parseStrictQuery(rawQuery) ?: return null
    when {
        scheme.equals("https", ignoreCase = true) -> {
            if (
                !host.equals("", ignoreCase = true) ||
                effectivePort() != 443 ||
                rawPath?.removePrefix("/")?.equals(
                    botUsername,
                    ignoreCase = true,
                ) != true ||
                userInfo != null ||
                fragment != null ||
                queryValues.size != 1 ||
                queryValues["start"]?.matches(TelegramStartNonce) != true
            ) return null
        }
        scheme.equals("", ignoreCase = true) -> {
            if (
                !host.equals("resolve", ignoreCase = true) ||
                rawPath.orEmpty().isNotEmpty() ||
                queryValues.size != 2 ||
                !queryValues["domain"].equals(botUsername, ignoreCase = true) ||
                queryValues["start"]?.matches(TelegramStartNonce) != true ||
                fragment != null
            ) return null
        }
        else -> return null
    }
    // toASCIIString returns the URI with non-ASCII characters escaped, and that string is what
    // gets launched.
    return ExternalOidcHandoff(
        ExternalOidcHandoffChannel.Telegram,
        toASCIIString(),
    )
}

private val E164ServiceNumber = Regex("")

private val TelegramBotUsername = Regex("")

private val TelegramStartNonce = Regex("")

// Rejects malformed or duplicated query parameters instead of silently merging them.
private fun parseStrictQuery(rawQuery: String?): Map<String, String>? {
    // A missing query returns null, so a handoff link without parameters is always rejected.
    val query = rawQuery ?: return null
    val values = query.split(*charArrayOf()).map { parameter ->
        val parts = parameter.split(*charArrayOf(), limit = 2)
        // A parameter with an empty name or value, or with no separator, rejects the whole query.
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        parts[0] to parts[1]
    }.toMap()
    // Two parameters with the same name collapse into one map entry, so the map ends up smaller
    // than the raw parameter count and null is returned.
    return values.takeIf { parsed ->
        parsed.size == query.split(*charArrayOf()).size
    }
}

internal fun oidcRequestFingerprint(serializedRequest: String): String {
    // Throws IllegalArgumentException for text shorter than 2 or longer than 65,536 characters, or
    // containing any control character.
    require(serializedRequest.length in 2..65_536)
    require(serializedRequest.none { it.isISOControl() })
    // SHA-256 over the UTF-8 bytes gives 32 bytes, each formatted and joined with no separator.
    return MessageDigest.getInstance("SHA-256")
        .digest(serializedRequest.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
}

internal fun Bundle.restoreExternalHandoff(
    expectedRequestFingerprint: String,
): ExternalOidcHandoffState? {
    // Returns null when no handoff was saved, when it belongs to another request, or when the
    // saved channel name matches no enum entry.
    val storedRequestFingerprint = getString(SavedHandoffFingerprint) ?: return null
    if (!secureEquals(expectedRequestFingerprint, storedRequestFingerprint)) return null
    val channel = getString(SavedHandoffChannel)
        ?.let { name ->
            ExternalOidcHandoffChannel.entries.firstOrNull { candidate ->
                candidate.name == name
            }
        } ?: return null
    // Bundle.getLong returns 0 when the start time is missing, so the restored state then starts
    // at epoch zero.
    return ExternalOidcHandoffState(
        channel = channel,
        startedAtEpochMillis = getLong(SavedHandoffStartedAt),
        requestFingerprint = storedRequestFingerprint,
    )
}

/**
 * The path is not checked, so any https page on the issuer host and port is allowed. With no
 * explicit port the issuer resolves to 443, so a page on the same host at port 8443 is refused. A
 * host of null never equals a non-null issuer host.
 */
internal fun isAllowedOidcPage(target: String, issuer: String): Boolean = try {
    val url = URI(target)
    val origin = URI(issuer)
    url.scheme.equals("https", ignoreCase = true) &&
        url.host.equals(origin.host, ignoreCase = true) &&
        url.effectivePort() == origin.effectivePort() &&
        url.userInfo == null &&
        url.fragment == null
} catch (_: Throwable) {
    false
}

/**
 * Scheme, host (null treated as empty), effective port and path must match, while query and
 * fragment are ignored so the redirect's parameters pass; any user info rejects the URL.
 */
internal fun isExactOidcCallback(target: String, callback: String): Boolean = try {
    val url = URI(target)
    val expected = URI(callback)
    url.scheme.equals(expected.scheme, ignoreCase = true) &&
        url.host.orEmpty().equals(expected.host.orEmpty(), ignoreCase = true) &&
        url.effectivePort() == expected.effectivePort() &&
        url.path == expected.path &&
        url.userInfo == null
} catch (_: Throwable) {
    false
}

/**
 * An explicit port wins, otherwise https maps to 443 and http to 80; for example a custom scheme
 * without a port gives -1 on both sides and still compares equal.
 */
private fun URI.effectivePort(): Int = when {
    port >= 0 -> port
    scheme.equals("https", ignoreCase = true) -> 443
    scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

// Constant-time comparison for non-null values.
internal fun secureEquals(expected: String?, actual: String?): Boolean = when {
    // Two nulls are equal and null never equals a value; MessageDigest.isEqual returns false when
    // the byte lengths differ.
    expected == null || actual == null -> expected == actual
    else -> MessageDigest.isEqual(
        expected.toByteArray(Charsets.UTF_8),
        actual.toByteArray(Charsets.UTF_8),
    )
}
