/*
 * Mirrors a native byte buffer (capacity, length, data pointer) as a JNA structure, with by-value
 * and by-reference variants for native calls. The companion allocates and frees buffers through
 * native calls and checks each call's status afterwards. create and setValue only assign fields,
 * so the resulting structs point at the same native memory as their source.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Buffer passed across the FFI; the field order has to match the native layout.
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0

    @JvmField var len: Long = 0

    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    class ByReference : RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /**
     * The view covers len bytes, not capacity, and is set to big-endian order before it is
     * returned; a null data pointer yields null.
     */
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            val buffer = UniffiLib.ffi_superchat_mls_core_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(handler, status)
            // A null pointer is rejected even when the call status reports success, including for
            // the default size of zero.
            if (buffer.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
            }
            return buffer
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            val buffer = RustBuffer.ByValue()
            buffer.capacity = capacity.toLong()
            buffer.len = len.toLong()
            buffer.data = data
            return buffer
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_superchat_mls_core_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(handler, status)
        }
    }
}
