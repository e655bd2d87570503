package app.superchat

import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.net.URI
import java.security.MessageDigest

internal const val EmbeddedOidcRequestExtra = "app.superchat.oidc.REQUEST"

internal const val EmbeddedOidcEndSessionRequestExtra =
    "app.superchat.oidc.END_SESSION_REQUEST"

private const val ExternalHandoffTimeoutMillis = 300_000L

private const val SavedHandoffChannel = "oidc_handoff_channel"

private const val SavedHandoffStartedAt = "oidc_handoff_started_at"

private const val SavedHandoffFingerprint = "oidc_handoff_fingerprint"

private const val SavedRequestFingerprint = "oidc_request_fingerprint"

@Composable
internal fun ExternalHandoffStatus(
    state: ExternalOidcHandoffState,
    nowEpochMillis: Long,
    onRefresh: () -> Unit,
) {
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
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 8.dp),
            ) {
                Text(if (expired) "Обновить форму" else "Обновить статус")
            }
        }
    }
}

internal fun externalOidcHandoff(
    target: String,
    configuredTelegramBotUsername: String,
): ExternalOidcHandoff? = try {
    val uri = URI(target)
    when {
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
    val query = rawQuery ?: return null
    val values = query.split(*charArrayOf()).map { parameter ->
        val parts = parameter.split(*charArrayOf(), limit = 2)
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        parts[0] to parts[1]
    }.toMap()
    return values.takeIf { parsed ->
        parsed.size == query.split(*charArrayOf()).size
    }
}

internal fun oidcRequestFingerprint(serializedRequest: String): String {
    require(serializedRequest.length in 2..65_536)
    require(serializedRequest.none { it.isISOControl() })
    return MessageDigest.getInstance("SHA-256")
        .digest(serializedRequest.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
}

internal fun Bundle.restoreExternalHandoff(
    expectedRequestFingerprint: String,
): ExternalOidcHandoffState? {
    val storedRequestFingerprint = getString(SavedHandoffFingerprint) ?: return null
    if (!secureEquals(expectedRequestFingerprint, storedRequestFingerprint)) return null
    val channel = getString(SavedHandoffChannel)
        ?.let { name ->
            ExternalOidcHandoffChannel.entries.firstOrNull { candidate ->
                candidate.name == name
            }
        } ?: return null
    return ExternalOidcHandoffState(
        channel = channel,
        startedAtEpochMillis = getLong(SavedHandoffStartedAt),
        requestFingerprint = storedRequestFingerprint,
    )
}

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

private fun URI.effectivePort(): Int = when {
    port >= 0 -> port
    scheme.equals("https", ignoreCase = true) -> 443
    scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

// Constant-time comparison for non-null values.
internal fun secureEquals(expected: String?, actual: String?): Boolean = when {
    expected == null || actual == null -> expected == actual
    else -> MessageDigest.isEqual(
        expected.toByteArray(Charsets.UTF_8),
        actual.toByteArray(Charsets.UTF_8),
    )
}
