package app.superchat

import java.nio.charset.StandardCharsets
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val MaxDisplayNameChars = 80
private val SafeSubject = Regex("")
private val JwtPart = Regex("")

internal fun OidcSessionException.isTerminalSessionFailure(): Boolean =
    code in setOf("invalid_grant", "invalid_client", "unauthorized_client")

internal fun parseOidcIdentity(
    idToken: String,
    expectedIssuer: String,
    expectedAudience: String,
): OidcIdentity {
    require(idToken.length in 1..16_384 && idToken.none(Char::isWhitespace)) {
        "oidc_id_token_invalid"
    }
    val parts = idToken.split(*charArrayOf())
    require(parts.size == 3 && parts.all(JwtPart::matches)) { "oidc_id_token_invalid" }
    val claims = decodeJwtObject(parts[1])
    val issuer = requiredString(claims, "").trimEnd(*charArrayOf())
    require(issuer == expectedIssuer.trimEnd(*charArrayOf())) { "oidc_id_token_issuer_mismatch" }
    require(expectedAudience in audiences(claims)) { "oidc_id_token_audience_mismatch" }
    val subject = requiredString(claims, "sub")
    require(SafeSubject.matches(subject)) { "oidc_id_token_subject_invalid" }
    val name = listOf("name", "preferred_username")
        .firstNotNullOfOrNull { key -> optionalString(claims, key)?.trim()?.takeIf(String::isNotEmpty) }
        ?.take(MaxDisplayNameChars)
        ?: subject.take(MaxDisplayNameChars)
    require(name.isNotEmpty() && name.none(Char::isISOControl)) {
        "oidc_id_token_display_name_invalid"
    }
    return OidcIdentity(subject = subject, displayName = name)
}

private fun decodeJwtObject(value: String): JsonObject {
    val bytes = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
        ?: error("oidc_id_token_invalid")
    require(bytes.size in 2..12_288) { "oidc_id_token_invalid" }
    require(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value) {
        "oidc_id_token_noncanonical"
    }
    return Json.parseToJsonElement(String(bytes, StandardCharsets.UTF_8)).jsonObject
}

private fun requiredString(values: JsonObject, name: String): String =
    optionalString(values, name)?.takeIf(String::isNotBlank) ?: error("oidc_id_token_claim_$name")

private fun optionalString(values: JsonObject, name: String): String? =
    values[name]?.jsonPrimitive?.contentOrNull

private fun audiences(values: JsonObject): Set<String> = when (val value = values[""]) {
    is JsonArray -> value.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
    else -> value?.jsonPrimitive?.contentOrNull?.let { setOf(it) }.orEmpty()
}
