/*
 * Provides the shared plumbing for calls between Kotlin and the native library. Outgoing calls
 * pass a fresh status into each native function and turn a failed status into an exception.
 * Incoming callback calls catch Kotlin exceptions and write them into a status. It also picks the
 * library name, checks the loaded library's contract version and per-function checksums, forces
 * library initialization, and offers a use helper and a cleaner factory.
 */
package uniffi.superchat_mls_core

/**
 * Codes written into a status here: 0 for success, 1 for an expected error carrying a lowered
 * error value, and 2 for an unexpected failure carrying a message.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

private const val UNIFFI_HANDLEMAP_INITIAL = 1.toLong()
private const val UNIFFI_HANDLEMAP_DELTA = 2.toLong()

/**
 * The status is checked only after the callback returns, so a returned value is discarded whenever
 * the status reports failure.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Turns a failed call status into the matching exception.
internal fun <E : Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // An expected error is decoded from error_buf by the supplied handler, and the resulting
        // exception is thrown.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic whose error_buf has len 0 gets a fixed message instead of a decoded string.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

// Runs a callback-interface call and reports any exception through the call status.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Both computing the result and writing it back sit inside the try, so a failure in
    // writeReturn is also reported through the status instead of propagating.
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // Turning the stack trace into a string can itself fail; an empty message is then sent so
        // the failure is still reported.
        val err = try {
            e.stackTraceToString()
        } catch (_: Throwable) {
            ""
        }
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered as expected errors.
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // The reified E allows a runtime type test; only Exception is caught, and non-matching
        // exceptions are reported as unexpected, exactly as in uniffiTraitInterfaceCall.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            val err = try {
                e.stackTraceToString()
            } catch (_: Throwable) {
                ""
            }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

/**
 * When set, a system property replaces the default name; for componentName superchat_mls_core that
 * property is uniffi.component.superchat_mls_core.libraryOverride.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "superchat_mls_core"
}

/**
 * Any difference between the reported contract version and 30 stops initialization with an
 * exception.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val bindingsContractVersion = 30
    if (bindingsContractVersion != lib.ffi_superchat_mls_core_uniffi_contract_version()) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each exported method and constructor reports a checksum that must equal the value compiled here;
 * the first mismatch throws and skips the remaining checks.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_confirm_persisted() != 22945) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_create_group() != 42647) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_decrypt_application() != 18385) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_encrypt_application() != 56772) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_generate_key_package() != 24424) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_has_unpersisted_changes() != 32024) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_join_group() != 12160) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_join_group_from_sender() != 62646) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_merge_pending_commit() != 37461) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_prepare_add_member() != 65343) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_process_handshake() != 35747) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_method_mlsclient_snapshot() != 20194) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_constructor_mlsclient_create() != 12616) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_superchat_mls_core_checksum_constructor_mlsclient_restore() != 29370) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
fun uniffiEnsureInitialized() {
    // Referencing both library objects forces their initialization.
    IntegrityCheckingUniffiLib
    UniffiLib
}

/**
 * destroy runs even if block throws, and is skipped for a null receiver; anything thrown by
 * destroy is swallowed, so it cannot replace block's result or exception.
 */
fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        try {
            this?.destroy()
        } catch (e: Throwable) {
            // Errors raised while destroying are ignored.
        }
    }

// Prefers java.lang.ref.Cleaner when the runtime has it, otherwise falls back to JNA's cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Loading by name only tests that the class exists; only ClassNotFoundException selects
        // the fallback, and other failures propagate.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }
