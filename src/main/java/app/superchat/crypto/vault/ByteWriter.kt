/*
 * Encodes big-endian fields into a growing buffer capped at maximumSize, using ByteReader's
 * layout: a u32 length before sized bytes, and a u16 flag of 0 or 1 before an optional string.
 * toByteArray returns only the written prefix.
 */
package app.superchat.crypto.vault

internal class ByteWriter(private val maximumSize: Int) {
  private var bytes = ByteArray(256)
  private var size = 0

  fun u16(value: Int) { require(value in 0..0xFFFF); ensure(2); bytes[size++] = (value ushr 8).toByte(); bytes[size++] = value.toByte() }
  fun u32(value: Int) { require(value >= 0); ensure(4); repeat(4) { bytes[size++] = (value ushr (24 - it * 8)).toByte() } }
  fun u64(value: Long) { require(value >= 0); ensure(8); repeat(8) { bytes[size++] = (value ushr (56 - it * 8)).toByte() } }
  fun string(value: String) = sizedBytes(value.encodeToByteArray(), 4096)
  fun optionalString(value: String?) { u16(if (value == null) 0 else 1); value?.let(::string) }
  fun sizedBytes(value: ByteArray, maximum: Int) { require(value.size <= maximum); u32(value.size); bytes(value) }
  fun bytes(value: ByteArray) { ensure(value.size); value.copyInto(bytes, size); size += value.size }
  fun toByteArray(): ByteArray = bytes.copyOf(size)

  private fun ensure(additional: Int) {
    // Guards size + additional against Int overflow before the cap check.
    require(additional >= 0 && size <= Int.MAX_VALUE - additional)
    val required = size + additional
    require(required <= maximumSize) { "mls_vault_too_large" }
    if (required > bytes.size) {
      // Doubles capacity without passing maximumSize, e.g. 256 with 300 required grows to 512 when
      // the cap allows.
      val next = minOf(maximumSize, maxOf(required, bytes.size * 2))
      bytes = bytes.copyOf(next)
    }
  }
}
