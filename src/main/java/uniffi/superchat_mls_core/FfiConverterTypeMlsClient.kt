/*
 * Passes MlsClient objects across the FFI by handle. lower hands over a clone of the handle, lift
 * wraps a received handle in a new MlsClient, and read and write move the handle as a big-endian
 * Long.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer

/**
 * A client crosses as its 8-byte handle. Lowering passes a clone, so the native call may consume
 * it while this client keeps its own.
 */
public object FfiConverterTypeMlsClient: FfiConverter<MlsClient, Long> {
    override fun lower(value: MlsClient): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): MlsClient = MlsClient(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): MlsClient = lift(buf.getLong())

    override fun allocationSize(value: MlsClient) = 8UL

    override fun write(value: MlsClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
