/*
 * Binds Kotlin to the native superchat_mls_core library through JNA direct mapping, which links
 * each external function here to the native symbol of the same name when this object is first
 * initialized. The functions form three sets. The first has per-result-type routines that poll,
 * complete, cancel and free a native future named by a Long handle. The second allocates, grows,
 * builds and frees RustBuffer values, and the third creates, clones, frees and calls methods on an
 * MlsClient held natively behind a Long. Calls that can fail end with a UniffiRustCallStatus,
 * which native code fills in, so callers check it before trusting the return value.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Native

internal object UniffiLib {

    /**
     * Built on first read through Kotlin's default synchronized lazy, so concurrent first readers
     * share one instance and nothing is created if no code asks for it.
     */
    internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }

    init {
        // Runs when UniffiLib is first accessed, so the library is registered before any external
        // function here can run. If registration throws, the object's initialization fails and
        // every later use of UniffiLib fails too. The name passes through findLibraryName instead
        // of going to JNA as written.
        Native.register(UniffiLib::class.java, findLibraryName("superchat_mls_core"))
    }
    /**
     * Cancel variants take only the future handle and no status argument, so nothing they do is
     * reported back to Kotlin. There is one variant per result type, picked by suffix.
     */
    external fun ffi_superchat_mls_core_rust_future_cancel_f32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_f64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_i16(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_i32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_i64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_i8(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_rust_buffer(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_u16(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_u32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_u64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_u8(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_cancel_void(
        `handle`: Long,
        
    ): Unit
    /**
     * Each complete variant returns the result in the Kotlin type of its suffix and writes the
     * outcome into uniffi_out_err. JNA passes a Structure parameter by reference, so the fields
     * set natively are visible to the caller after return. The returned value only counts when
     * that status reports success.
     */
    external fun ffi_superchat_mls_core_rust_future_complete_f32(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Float
    external fun ffi_superchat_mls_core_rust_future_complete_f64(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Double
    external fun ffi_superchat_mls_core_rust_future_complete_i16(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Short
    external fun ffi_superchat_mls_core_rust_future_complete_i32(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    external fun ffi_superchat_mls_core_rust_future_complete_i64(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    external fun ffi_superchat_mls_core_rust_future_complete_i8(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Byte
    external fun ffi_superchat_mls_core_rust_future_complete_rust_buffer(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Unsigned results come back in signed Kotlin types: u8 and u16 in Byte and Short, u32 and u64
     * in Int and Long.
     */
    external fun ffi_superchat_mls_core_rust_future_complete_u16(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Short
    external fun ffi_superchat_mls_core_rust_future_complete_u32(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    external fun ffi_superchat_mls_core_rust_future_complete_u64(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    external fun ffi_superchat_mls_core_rust_future_complete_u8(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Byte
    /**
     * The void variant still takes a status, so an error or panic can be reported even though no
     * value comes back.
     */
    external fun ffi_superchat_mls_core_rust_future_complete_void(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    /**
     * Like cancel, free variants take only the handle and report no status.
     */
    external fun ffi_superchat_mls_core_rust_future_free_f32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_f64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_i16(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_i32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_i64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_i8(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_rust_buffer(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_u16(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_u32(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_u64(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_u8(
        `handle`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_free_void(
        `handle`: Long,
        
    ): Unit
    /**
     * Poll hands native code a JNA callback object and a Long, and the callback later receives a
     * Long and a Byte poll result. JNA callbacks can be garbage-collected once no Kotlin reference
     * remains, so the callback object must stay strongly reachable until native code has invoked
     * it.
     */
    external fun ffi_superchat_mls_core_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    external fun ffi_superchat_mls_core_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
        
    ): Unit
    /**
     * The size is a Long. The new buffer comes back by value, and any failure is reported through
     * the status.
     */
    external fun ffi_superchat_mls_core_rustbuffer_alloc(
        `size`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The buffer goes in by value, so only the struct's fields reach native code, and the Kotlin
     * copy keeps the same field values after the call.
     */
    external fun ffi_superchat_mls_core_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    external fun ffi_superchat_mls_core_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The buffer goes in by value and a RustBuffer comes back, so any growth shows only in the
     * returned struct. Callers must carry on with that value, not the one they passed.
     */
    external fun ffi_superchat_mls_core_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Kotlin refers to a client by a Long. The constructors and clone return one, free takes one,
     * and every method function takes one as its first argument, named ptr.
     */
    external fun uniffi_superchat_mls_core_fn_clone_mlsclient(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    external fun uniffi_superchat_mls_core_fn_constructor_mlsclient_create(
        `identity`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    /**
     * Restore takes a RustBuffer, the same type that snapshot returns, and yields a new client
     * Long as create does.
     */
    external fun uniffi_superchat_mls_core_fn_constructor_mlsclient_restore(
        `snapshot`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    external fun uniffi_superchat_mls_core_fn_free_mlsclient(
        `handle`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    /**
     * The revision is passed as a Long, and the call returns nothing but its status.
     */
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_confirm_persisted(
        `ptr`: Long,
        `revision`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_create_group(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Decrypt takes the expected authenticated data along with the message, while encrypt takes
     * the authenticated data with the plaintext. All of these, and both results, are RustBuffer
     * values.
     */
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_decrypt_application(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `expectedAuthenticatedData`: RustBuffer.ByValue,
        `message`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_encrypt_application(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `authenticatedData`: RustBuffer.ByValue,
        `plaintext`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_generate_key_package(
        `ptr`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns a Byte rather than a Boolean, so callers convert it themselves.
     */
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_has_unpersisted_changes(
        `ptr`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_join_group(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `welcome`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Differs from join_group only by the extra expectedSender buffer, which process_handshake
     * also takes.
     */
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_join_group_from_sender(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `welcome`: RustBuffer.ByValue,
        `expectedSender`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_merge_pending_commit(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_prepare_add_member(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `keyPackage`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_process_handshake(
        `ptr`: Long,
        `roomId`: RustBuffer.ByValue,
        `message`: RustBuffer.ByValue,
        `expectedSender`: RustBuffer.ByValue,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_superchat_mls_core_fn_method_mlsclient_snapshot(
        `ptr`: Long,
        `uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
}
