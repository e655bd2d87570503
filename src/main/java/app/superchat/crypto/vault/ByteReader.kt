/*
 * Decodes big-endian fields from a byte array through one forward-only offset, so reads must
 * follow the order in which they were written. Each read checks the remaining length first and
 * fails with IllegalArgumentException on truncated or out-of-range input.
 */
package app.superchat.crypto.vault

internal class ByteReader(private val source: ByteArray) {
  private var offset = 0

  fun u16(): Int {
    requireRemaining(2)
    val result = ((source[offset].toInt() and 0xFF) shl 8) or
      (source[offset + 1].toInt() and 0xFF)
    offset += 2
    return result
  }

  fun u32(): Int {
    requireRemaining(4)
    var result = 0L
    repeat(4) { result = (result shl 8) or (source[offset++].toLong() and 0xFF) }
    // A first byte of 0x80 or more exceeds Int.MAX_VALUE and is rejected instead of turning
    // negative.
    require(result <= Int.MAX_VALUE) { "mls_vault_length_invalid" }
    return result.toInt()
  }

  fun u64(): Long {
    requireRemaining(8)
    var result = 0L
    repeat(8) {
      val byte = source[offset++].toLong() and 0xFF
      // Ensures result * 256 + byte stays within Long.MAX_VALUE, so the result is never negative.
      require(result <= (Long.MAX_VALUE - byte) ushr 8) { "mls_vault_revision_invalid" }
      result = (result shl 8) or byte
    }
    return result
  }

  fun string(): String = sizedBytes(4096).decodeToString(throwOnInvalidSequence = true)

  fun optionalString(): String? = when (u16()) {
    0 -> null
    1 -> string()
    else -> throw IllegalArgumentException("mls_vault_optional_string_invalid")
  }

  fun sizedBytes(maximum: Int): ByteArray {
    val size = u32()
    require(size <= maximum) { "mls_vault_field_too_large" }
    return bytes(size)
  }

  fun bytes(size: Int): ByteArray {
    requireRemaining(size)
    val slice = source.copyOfRange(offset, offset + size)
    offset += size
    return slice
  }

  fun exhausted(): Boolean = offset == source.size

  private fun requireRemaining(size: Int) {
    // Subtracting from source.size avoids overflowing offset + size.
    require(size >= 0 && offset <= source.size - size) { "mls_vault_truncated" }
  }
}
