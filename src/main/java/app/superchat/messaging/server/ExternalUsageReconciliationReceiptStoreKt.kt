/*
 * Shared limits, codec tags and strict number parsers used by the receipt codec and config.
 */
package app.superchat.messaging.server

/**
 * Matches exactly 64 lowercase hex characters; uppercase is rejected.
 */
internal val ReceiptDigest = Regex("^[a-f0-9]{64}$")
internal const val ReceiptCodecVersion = "ur2"
internal const val LegacyReceiptCodecVersion = "ur1"
internal const val ReceiptSeparator = "|"
internal const val ReceiptFieldCount = 8
internal const val LegacyReceiptFieldCount = 7
internal const val MaximumEncodedReceiptLength = 512
internal const val MaximumReceiptEntries = 1_000_000
/**
 * Equals 2,592,000 seconds, which lies inside the 31,536,000-second maximum that the config init
 * enforces.
 */
internal const val DefaultReceiptRetentionSeconds = 30L * 24 * 60 * 60
internal const val MaximumReceiptRetentionSeconds = 365L * 24 * 60 * 60

/**
 * Round-trips through toString, so "12" passes but "012", "+12" and "0" return null.
 */
internal fun String.toCanonicalPositiveLong(): Long? =
    toLongOrNull()?.takeIf { it > 0 && it.toString() == this }

internal fun String.toCanonicalNonNegativeLong(): Long? =
    toLongOrNull()?.takeIf { it >= 0 && it.toString() == this }

internal const val DefaultMaximumReceiptEntries = 100_000

internal const val MaximumReceiptPurgeBatch = 10_000
