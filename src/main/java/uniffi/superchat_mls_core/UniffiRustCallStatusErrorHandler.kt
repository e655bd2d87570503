package uniffi.superchat_mls_core

// Lifts the error buffer of a failed call into the error type E.
internal interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Receives the error buffer. The null handler frees it before returning.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
