package uniffi.superchat_mls_core

// Handler for calls that are not expected to report an error: frees the
// error buffer and turns it into an internal exception.
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Frees the buffer first so it does not leak, since its contents are discarded.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
