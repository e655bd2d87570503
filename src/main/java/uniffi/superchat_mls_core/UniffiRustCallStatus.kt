/*
 * Mirrors the native call status as a JNA struct whose declared field order must match the native
 * layout: a status byte followed by an error RustBuffer. The three predicates compare that byte
 * with the status constants, and create builds a ByValue copy for passing by value.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

// Status written by Rust for each FFI call: 0 success, 1 error, 2 panic.
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean =
        code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean =
        code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean =
        code == UNIFFI_CALL_UNEXPECTED_ERROR

    class ByValue :
        UniffiRustCallStatus(),
        Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue =
            UniffiRustCallStatus.ByValue().also {
                it.code = code
                it.error_buf = errorBuf
            }
    }
}
