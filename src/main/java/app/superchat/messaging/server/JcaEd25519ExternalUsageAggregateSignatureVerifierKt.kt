/*
 * Format rules and limits for external usage verification: a 64-character lowercase hex digest,
 * patterns for key ids and base64url public keys, and the 86-character unpadded base64url form of
 * a 64-byte Ed25519 signature.
 */
@file:JvmName("JcaEd25519ExternalUsageAggregateSignatureVerifierKt")

package app.superchat.messaging.server

internal val ExternalUsageAggregateDigest = Regex("^[a-f0-9]{64}$")

internal val ExternalUsageVerificationKeyId = Regex("^[a-z0-9][a-z0-9._-]{2,63}$")

internal val ExternalUsagePublicKeyBase64Url = Regex("^[A-Za-z0-9_-]{40,512}$")

internal val ExternalUsageEd25519SignatureBase64Url = Regex("^[A-Za-z0-9_-]{86}$")

internal const val ExternalUsageEd25519Algorithm = "Ed25519"

internal const val ExternalUsageEd25519SignatureBytes = 64

private const val ExternalUsageMaximumVerificationKeys = 16

internal const val ExternalUsageMaximumCanonicalPayloadBytes = 4096
