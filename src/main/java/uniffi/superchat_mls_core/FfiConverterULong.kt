/*
 * Carries a Kotlin ULong as a signed Long with the same 64 bits, so values above Long.MAX_VALUE
 * lower to negatives. For example, ULong.MAX_VALUE lowers to -1 and lifts back unchanged.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
