/*
 * Defines the error kinds an MLS native call can report as subclasses of one sealed exception, so
 * callers can match every case in a when expression. The companion ErrorHandler builds the
 * matching subclass from a returned error buffer through FfiConverterTypeMlsError.
 */
package uniffi.superchat_mls_core

sealed class MlsException: kotlin.Exception() {
        
    class AuthenticatedDataMismatch() : MlsException() {
        /**
         * Every variant returns an empty message, so only the subclass type tells the errors
         * apart.
         */
        override val message
            get() = ""
    }
        
    class CryptoFailure() : MlsException() {
        override val message
            get() = ""
    }
        
    class GroupAlreadyExists() : MlsException() {
        override val message
            get() = ""
    }
        
    class GroupNotFound() : MlsException() {
        override val message
            get() = ""
    }
        
    class InternalFailure() : MlsException() {
        override val message
            get() = ""
    }
        
    class InvalidInput() : MlsException() {
        override val message
            get() = ""
    }
        
    class RevisionMismatch() : MlsException() {
        override val message
            get() = ""
    }
        
    class SnapshotInvalid() : MlsException() {
        override val message
            get() = ""
    }
        
    class StateNotPersisted() : MlsException() {
        override val message
            get() = ""
    }
        
    class UnexpectedMessageType() : MlsException() {
        override val message
            get() = ""
    }
        
    class WireMessageInvalid() : MlsException() {
        override val message
            get() = ""
    }
        
    /**
     * Because the companion is the handler, the sealed class itself can be passed wherever an
     * error handler is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MlsException> {
        override fun lift(error_buf: RustBuffer.ByValue): MlsException = FfiConverterTypeMlsError.lift(error_buf)
    }
}
