// Stand-in for the organisation's identity provider: answers AppAuth's discovery and token requests for the shipped issuer from memory,
// and hands the messaging stand-in's export links (https on its export storage host) to that stand-in.
package app.superchat.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The app's issuer is the placeholder https://identity.example/id/realms/superchat-pilot, which
 * nothing serves here. [install] routes the JVM's https URLs (AppAuth's only transport) to this
 * object: the issuer's discovery document and a token endpoint whose code is the authorization
 * request's nonce, answered with an unsigned ID token for Anna. The JVM takes one such handler, so
 * it also serves the messaging stand-in's export storage host ([MessagingStandIn.ExportHost]) by
 * forwarding each request to that stand-in's own download route. Any other https URL fails.
 */
object IdentityProviderStandIn {
    const val Issuer = "https://identity.example/id/realms/superchat-pilot"
    private const val ClientId = "YOUR_OIDC_CLIENT_ID"

    fun install() {
        // The factory can be set once per JVM; a later sandbox finds it in place.
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (url.host == MessagingStandIn.ExportHost) ExportConnection(url) else Connection(url)
                }
            }
        }
    }

    private fun discovery(): String = buildJsonObject {
        put("issuer", Issuer)
        put("authorization_endpoint", "$Issuer/protocol/openid-connect/auth")
        put("token_endpoint", "$Issuer/protocol/openid-connect/token")
        put("jwks_uri", "$Issuer/protocol/openid-connect/certs")
        putJsonArray("response_types_supported") { add(JsonPrimitive("code")) }
        putJsonArray("subject_types_supported") { add(JsonPrimitive("public")) }
        putJsonArray("id_token_signing_alg_values_supported") { add(JsonPrimitive("RS256")) }
    }.toString()

    private fun token(form: String): String {
        val fields = form.split('&').associate { part ->
            part.substringBefore('=') to URLDecoder.decode(part.substringAfter('='), Charsets.UTF_8)
        }
        val now = System.currentTimeMillis() / 1_000
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = buildJsonObject {
            put("iss", Issuer)
            put("sub", "user-anna-0001")
            put("aud", ClientId)
            put("exp", now + 300)
            put("iat", now)
            put("nonce", fields["code"])
            put("name", "Анна Смирнова")
        }
        val idToken = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + ".c2lnbmF0dXJl"
        return buildJsonObject {
            put("access_token", "standin-oidc-access-token-0001")
            put("token_type", "Bearer")
            put("expires_in", 300)
            put("refresh_token", "standin-oidc-refresh-token-0001")
            put("id_token", idToken)
        }.toString()
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()

        override fun connect() {
            if (url.host != "identity.example") throw IOException("no https host but the identity provider stand-in: ${url.host}")
            connected = true
        }

        override fun getOutputStream(): OutputStream = body

        override fun getResponseCode(): Int {
            connect()
            // Any path ending in the discovery or token suffix gets 200, whatever the method or
            // body, unlike a real HttpURLConnection, which reports the status the server sent.
            return if (url.path.endsWith("/.well-known/openid-configuration") || url.path.endsWith("/token")) HTTP_OK else HTTP_NOT_FOUND
        }

        override fun getInputStream(): InputStream {
            val text = when {
                url.path.endsWith("/.well-known/openid-configuration") -> discovery()
                url.path.endsWith("/token") -> token(body.toString(Charsets.UTF_8))
                else -> throw IOException("not found: ${url.path}")
            }
            return ByteArrayInputStream(text.toByteArray())
        }

        override fun getErrorStream(): InputStream? = null
        /**
         * Disconnecting does nothing here, while a real HttpURLConnection releases its underlying
         * socket.
         */
        override fun disconnect() = Unit
        override fun usingProxy(): Boolean = false
    }

    /** An https connection to the export host, answered by the messaging stand-in that started last. */
    private class ExportConnection(url: URL) : HttpsURLConnection(url) {
        private val forwarded: HttpURLConnection by lazy {
            val base = System.getProperty(MessagingStandIn.BaseUrlProperty) ?: throw IOException("no messaging stand-in runs")
            (URL(base + url.file).openConnection() as HttpURLConnection).also { inner ->
                inner.requestMethod = requestMethod
                inner.instanceFollowRedirects = instanceFollowRedirects
                requestProperties.forEach { (name, values) -> values.forEach { inner.addRequestProperty(name, it) } }
            }
        }

        override fun connect() {
            forwarded.connect()
            connected = true
        }

        override fun getResponseCode(): Int = forwarded.responseCode
        override fun getHeaderField(name: String?): String? = forwarded.getHeaderField(name)
        override fun getInputStream(): InputStream = forwarded.inputStream
        override fun disconnect() = forwarded.disconnect()
        override fun usingProxy(): Boolean = false
        /**
         * The suite is fixed and no handshake takes place, unlike a real HttpsURLConnection, which
         * reports the suite negotiated on the connection.
         */
        override fun getCipherSuite(): String = "TLS_AES_128_GCM_SHA256"
        override fun getLocalCertificates(): Array<Certificate>? = null
        /**
         * This always throws, while a real HttpsURLConnection returns the server's certificate
         * chain once the peer has been verified.
         */
        override fun getServerCertificates(): Array<Certificate> = throw SSLPeerUnverifiedException("no certificate in the stand-in")
    }
}
