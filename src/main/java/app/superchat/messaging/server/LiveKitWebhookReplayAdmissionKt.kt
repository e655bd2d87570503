/*
 * Two patterns, each matching exactly 43 characters drawn from letters, digits, underscore and
 * hyphen.
 */
package app.superchat.messaging.server

import kotlin.text.Regex

private val LiveKitWebhookEventIdDigestPattern = Regex("^[A-Za-z0-9_-]{43}$")

private val LiveKitWebhookAuthorityFingerprintPattern = Regex("^[A-Za-z0-9_-]{43}$")
