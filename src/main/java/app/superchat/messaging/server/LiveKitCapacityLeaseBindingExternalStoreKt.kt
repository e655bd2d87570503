/*
 * Shared constants for the external binding codec and record checks, plus the single factory for
 * invalid-payload denials.
 */
@file:JvmName("LiveKitCapacityLeaseBindingExternalStoreKt")

package app.superchat.messaging.server

internal val ExternalBindingHmacPattern = Regex("^[A-Za-z0-9_-]{43}$")
internal const val ExternalBindingSchemaVersion = 1
internal const val ExternalBindingMaximumPayloadBytes = 2_048
internal const val ExternalBindingMinimumTtlMillis = 1_000L
/**
 * TTL bounds are in milliseconds: one second to five minutes, both inclusive.
 */
internal const val ExternalBindingMaximumTtlMillis = 300_000L

internal fun invalidExternalBindingPayload(): LiveKitCapacityExternalBindingDecodeDecision.Denied =
  LiveKitCapacityExternalBindingDecodeDecision.Denied(
    LiveKitCapacityExternalBindingDecodeDenyReason.INVALID_PAYLOAD,
  )
