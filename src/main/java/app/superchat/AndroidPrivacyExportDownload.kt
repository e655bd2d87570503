/*
 * Checks a privacy export download descriptor and then fetches the file over HTTPS into the app
 * cache. validatedPrivacyExportUri rejects expired links, out-of-range sizes, malformed hashes and
 * URLs whose host is a local name or a private IP literal. downloadPrivacyExportToCache calls it
 * first. It then streams the body into a randomly named .part file while counting bytes and
 * computing SHA-256. Only after the size, hash and expiry checks all pass is that file renamed to
 * .json under shared-attachments. Any failure deletes both files and rethrows an exception whose
 * message names the check that failed.
 */
package app.superchat

import android.util.Base64
import app.superchat.messaging.domain.PrivacyExportDownloadDto
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * Upper bound on the declared export size: 512 MiB, which is 536,870,912 bytes.
 */
private const val MaxPrivacyExportBytes = 512L * 1024L * 1024L
/**
 * Margin so that a link expiring within the next 30 seconds is refused before any request is made.
 */
private const val PrivacyExportExpirySafetySeconds = 30L

internal fun supportedPrivacyDownloadScheme(scheme: String?): Boolean = scheme.equals("https", ignoreCase = true)

internal fun validatedPrivacyExportUri(
    download: PrivacyExportDownloadDto,
    nowEpochSeconds: Long,
): URI {
    // Example: with now at 1000, expiresAtEpochSeconds must be at least 1031 to pass.
    require(download.expiresAtEpochSeconds > nowEpochSeconds + PrivacyExportExpirySafetySeconds) {
        "privacy_export_download_expired"
    }
    require(download.sizeBytes in 1..MaxPrivacyExportBytes) { "privacy_export_download_size_invalid" }
    // 43 URL-safe characters without padding is the unpadded encoded length of a 32-byte SHA-256
    // digest.
    require(Regex("""^[A-Za-z0-9_-]{43}$""").matches(download.sha256Base64Url)) {
        "privacy_export_download_hash_invalid"
    }
    val uri = URI(download.url)
    require(supportedPrivacyDownloadScheme(uri.scheme)) { "privacy_export_download_https_required" }
    // URI.host is null when the authority cannot be parsed as a server, so such URLs fail here.
    if (!uri.isAbsolute || uri.host.isNullOrBlank()) throw IllegalArgumentException("privacy_export_download_host_required")
    if (uri.userInfo != null || uri.fragment != null) throw IllegalArgumentException("privacy_export_download_url_invalid")
    if (requireNotNull(uri.host).isForbiddenPrivacyExportHost()) {
        throw IllegalArgumentException("privacy_export_download_host_forbidden")
    }
    return uri
}

/**
 * Returns true for localhost-style or .local/.internal names, and for wildcard, loopback,
 * link-local or site-local IP literals. A literal that fails to parse also counts as forbidden.
 */
private fun String.isForbiddenPrivacyExportHost(): Boolean {
    val host = trim().trimEnd('.').lowercase(Locale.ROOT)
    if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".internal")) {
        return true
    }
    // Only IP literals are checked here; other host names are not resolved.
    val literal = when {
        // URI.host keeps the brackets around IPv6 literals, so they are stripped before parsing.
        host.startsWith("[") && host.endsWith("]") -> host.substring(1, host.length - 1)
        host.matches(Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")) -> host
        else -> null
    } ?: return false
    return runCatching {
        val address = InetAddress.getByName(literal)
        address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress
    }.getOrElse { true }
}

internal fun downloadPrivacyExportToCache(
    download: PrivacyExportDownloadDto,
    cacheDir: File,
    nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1_000L },
): File {
    // Validation runs before any directory is created or connection opened.
    val uri = validatedPrivacyExportUri(download, nowEpochSeconds())
    val destinationDirectory = File(cacheDir, "shared-attachments")
    if (!destinationDirectory.exists()) {
        require(destinationDirectory.mkdirs()) { "privacy_export_cache_unavailable" }
    }
    // The random UUID keeps concurrent downloads apart. Only the .part name is written to until
    // every check passes.
    val staging = File(destinationDirectory, "privacy-export-${UUID.randomUUID()}.part")
    val destination = File(destinationDirectory, staging.name.removeSuffix(".part") + ".json")
    try {
        val connection = (uri.toURL().openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx response fails the HTTP_OK check below instead of being
            // followed to an unvalidated host.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 60_000
            useCaches = false
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json, application/zip, application/octet-stream")
            setRequestProperty("Cookie", "")
            setRequestProperty("Referer", "")
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "privacy_export_download_http_${connection.responseCode}"
            }
            // A value of -1 means the server sent no length, leaving only the streamed count to
            // check.
            val declaredLength = connection.contentLengthLong
            require(declaredLength == -1L || declaredLength == download.sizeBytes) {
                "privacy_export_download_size_mismatch"
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                staging.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Fails as soon as the running total passes the expected size, before that
                        // chunk is written. The staging file therefore never holds more than
                        // sizeBytes.
                        require(total <= download.sizeBytes) { "privacy_export_download_size_mismatch" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(total == download.sizeBytes) { "privacy_export_download_size_mismatch" }
            val expected = Base64.decode(download.sha256Base64Url, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            require(MessageDigest.isEqual(digest.digest(), expected)) { "privacy_export_download_hash_mismatch" }
            // Expiry is checked again after the transfer, this time without the safety margin,
            // because the download itself takes time.
            require(nowEpochSeconds() < download.expiresAtEpochSeconds) { "privacy_export_download_expired" }
            require(staging.renameTo(destination)) { "privacy_export_cache_commit_failed" }
            return destination
        } finally {
            connection.disconnect()
        }
    } catch (error: Throwable) {
        staging.delete()
        destination.delete()
        throw error
    }
}
