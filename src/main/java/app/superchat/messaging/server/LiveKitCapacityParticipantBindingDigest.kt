/*
 * Wraps a participant binding HMAC string that can only be built through parse. Parse returns null
 * unless the value matches ExternalBindingHmacPattern.
 */
package app.superchat.messaging.server

class LiveKitCapacityParticipantBindingDigest private constructor(
  internal val value: String,
) {
  fun valueForStorage(): String = value

  override fun equals(other: Any?): Boolean =
    other is LiveKitCapacityParticipantBindingDigest && value == other.value

  override fun hashCode(): Int = value.hashCode()

  /**
   * Equality uses the value, but the string form redacts it, so logging the object does not print
   * the digest.
   */
  override fun toString(): String = "LiveKitCapacityParticipantBindingDigest(REDACTED)"

  internal companion object {
    fun parse(value: String): LiveKitCapacityParticipantBindingDigest? =
      value
        .takeIf(ExternalBindingHmacPattern::matches)
        ?.let(::LiveKitCapacityParticipantBindingDigest)
  }
}
