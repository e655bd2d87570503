/*
 * Writes byte arrays into RustBuffers with a length prefix, and sizes each one as exactly the
 * prefix plus the payload.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

/**
 * Bytes are a 4-byte length followed by the bytes themselves.
 */
public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // The length is a signed big-endian Int. A negative value makes the ByteArray constructor
        // throw.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    /**
     * The size is exact, not a bound. For example, a 5-byte array needs 4 + 5 = 9 bytes.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
