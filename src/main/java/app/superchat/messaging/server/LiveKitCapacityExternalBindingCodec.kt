/*
 * Converts binding records to and from compact JSON for the external store. encode maps a record
 * to ExternalBindingDto and throws if the result is too large. decode screens size and control
 * characters, parses, and rebuilds the record so its init checks run again, folding every failure
 * into Denied INVALID_PAYLOAD.
 */
package app.superchat.messaging.server

import kotlinx.serialization.json.Json

/** Validated compact JSON codec; persisted bytes are never logged. */
public object LiveKitCapacityExternalBindingCodec {
  /**
   * Defaults and nulls are always written, and unknown keys fail decoding, so a payload with extra
   * fields is rejected rather than silently trimmed.
   */
  private val json = Json {
    encodeDefaults = true
    explicitNulls = true
    ignoreUnknownKeys = false
  }

  public fun encode(record: LiveKitCapacityExternalBindingRecord): String {
    val payload = json.encodeToString(ExternalBindingDto.serializer(), record.toDto())
    // Size is measured in UTF-8 bytes, not characters; an oversize record throws
    // IllegalArgumentException instead of returning a payload.
    require(payload.encodeToByteArray().size <= ExternalBindingMaximumPayloadBytes) {
      "livekit_capacity_external_payload_too_large"
    }
    return payload
  }

  public fun decode(payload: String): LiveKitCapacityExternalBindingDecodeDecision {
    val bytes = payload.encodeToByteArray().size
    // Two bytes is the shortest JSON object, "{}"; any control character, newline included, is
    // refused because the compact output contains none.
    if (bytes !in 2..ExternalBindingMaximumPayloadBytes || payload.any(Char::isISOControl)) {
      return invalidExternalBindingPayload()
    }
    // runCatching turns parse errors, digest parse failures, the schema check and record init
    // violations alike into null.
    val record = runCatching {
      json.decodeFromString(ExternalBindingDto.serializer(), payload).toRecord()
    }.getOrNull() ?: return invalidExternalBindingPayload()
    return LiveKitCapacityExternalBindingDecodeDecision.Ready(record)
  }

  private fun LiveKitCapacityExternalBindingRecord.toDto(): ExternalBindingDto =
    ExternalBindingDto(
      participantBindingDigest = participantBindingDigest.value,
      reservationDigest = reservationDigest.value,
      leaseRevision = leaseRevision,
      boundAtAuthorityMillis = boundAtAuthorityMillis,
      expiresAtAuthorityMillis = expiresAtAuthorityMillis,
      recordRevision = recordRevision,
      state = state,
      terminalFromRecordRevision = terminalFromRecordRevision,
    )

  private fun ExternalBindingDto.toRecord(): LiveKitCapacityExternalBindingRecord {
    require(schemaVersion == ExternalBindingSchemaVersion)
    return LiveKitCapacityExternalBindingRecord(
      participantBindingDigest =
        requireNotNull(LiveKitCapacityParticipantBindingDigest.parse(participantBindingDigest)),
      reservationDigest = requireNotNull(LiveKitCapacityReservationDigest.parse(reservationDigest)),
      leaseRevision = leaseRevision,
      boundAtAuthorityMillis = boundAtAuthorityMillis,
      expiresAtAuthorityMillis = expiresAtAuthorityMillis,
      recordRevision = recordRevision,
      state = state,
      terminalFromRecordRevision = terminalFromRecordRevision,
    )
  }
}
