/*
 * Converts strings to and from UTF-8 in two layouts. lift and lower handle a string that owns a
 * whole RustBuffer, sized by the buffer's len with no prefix. read and write handle a string
 * nested in a larger buffer behind an Int length. Both encoding paths go through toUtf8, so a
 * malformed string throws instead of crossing in altered form.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * A top-level string is the raw UTF-8 bytes of its own RustBuffer; inside another buffer it is a
 * 4-byte length followed by those bytes.
 */
public object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // The top-level form has no prefix, so the byte count comes from the buffer's len.
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // lift owns the buffer, so it frees it even when decoding throws.
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    /**
     * Malformed input (a lone surrogate) throws instead of being replaced.
     */
    fun toUtf8(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // limit() is the encoded byte count, so the buffer is sized exactly. For example, "ab"
        // gets 2 bytes and two Cyrillic letters get 4.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    /**
     * At most 3 UTF-8 bytes per UTF-16 unit, so this never falls short.
     */
    override fun allocationSize(value: String): ULong = 4UL + value.length.toULong() * 3UL

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix holds the real encoded length, not the allocationSize bound. For example,
        // "ab" is sized at 4 + 6 = 10 but writes 4 + 2 = 6.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
