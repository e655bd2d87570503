/*
 * Defines how each type crosses the FFI, in two ways. A value passed directly goes through lift
 * and lower. A value nested in a buffer is written and read through a big-endian ByteBuffer, and
 * allocationSize sizes the RustBuffer before writing. lowerIntoRustBuffer and liftFromRustBuffer
 * connect the two, so a type carried in a buffer only has to supply read, write and
 * allocationSize.
 */
package uniffi.superchat_mls_core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Moves one Kotlin type across the FFI. lift and lower convert the FFI value itself; read, write
 * and allocationSize handle the type inside a big-endian RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    /**
     * An upper bound: write may use fewer bytes, and the buffer's len is set to what it used.
     */
    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * The buffer is freed again when write throws, so a failed lowering leaks nothing.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // The ByteBuffer covers the whole allocated capacity. Big-endian order must match how
            // the other side reads the bytes.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // After write, the position equals the bytes actually used. For example, a five-byte
            // array leaves it at 4 + 5 = 9, and that becomes len.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Frees the buffer in every case. Bytes left over after reading mean both sides disagree on
     * the layout, so they throw.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}
