/*
 * Wraps a native MLS client object, held as an opaque Long handle, behind a Kotlin class. Each
 * instance method runs inside callWithHandle, which bumps a reference counter, clones the handle
 * for the native call, lowers the arguments, and turns an error status into MlsException. Most
 * methods then lift the returned value into a Kotlin mutation, snapshot or Boolean type. The
 * counter starts at 1 for the owner, and destroy drops that share once; whichever decrement
 * reaches zero, from destroy or from a call still in flight, runs the clean action that frees the
 * native object. New instances come from the companion's create and restore.
 */
package uniffi.superchat_mls_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MlsClient : Disposable, AutoCloseable, MlsClientInterface {

    /**
     * The first parameter only selects this overload; the instance takes ownership of the given
     * handle.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action captures only the handle, so it can free the native object from the
        // cleaner even if destroy is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks an object with nothing native behind it, so it has no cleanable and
        // destroy frees nothing.
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Either a native handle owned by this instance or 0 for a NoHandle object.
     */
    protected val handle: Long

    /**
     * Null only for NoHandle objects, which is why every clean call uses a safe call.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Holds one count for the owner plus one for each call in progress, so 0 means the native
     * object has been or is being freed.
     */
    private val callCounter = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    override fun destroy() {
        // The compare-and-set lets only the first destroy or close drop the owner's count; later
        // calls do nothing, so the counter is never decremented twice for the owner.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Example: with no call running the counter goes from 1 to 0 and the object is freed
            // now; with one call running it goes from 2 to 1, and that call's finally block frees
            // it.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Delegates to destroy, so using this object in a `use` block frees it at the end just as
        // destroy would.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, check, then compare-and-set; if another thread changed the counter in between,
            // the loop retries with the fresh value, e.g. it reads 3, fails because the value is
            // now 2, and retries with 2.
            val c = this.callCounter.get()
            if (c == 0L) {
                // Zero means destroy has already released the last count, so using the handle now
                // would touch freed memory.
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                // Without this check, c + 1 would wrap to a negative count.
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a clone rather than the stored handle, and the clone is taken
            // while the count is held, so the stored handle cannot be freed during cloning.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Errors from the free call are turned into exceptions by uniffiRustCall and so escape
            // from the cleaner's run.
            uniffiRustCall { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_free_mlsclient(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            // Any instance method on a NoHandle object ends here, inside callWithHandle, after its
            // counter increment; the finally block there then undoes the increment.
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_superchat_mls_core_fn_clone_mlsclient(handle, status)
        }
    }

    /**
     * Unlike the other methods, this one does not lift the result; it returns whatever the native
     * call returns.
     */
    @Throws(MlsException::class)
    override fun confirmPersisted(`revision`: ULong) =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_confirm_persisted(
                    it,
                    FfiConverterULong.lower(`revision`),
                    status
                )
            }
        }

    @Throws(MlsException::class)
    override fun createGroup(`roomId`: kotlin.String): MlsGroupMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_create_group(
                    it,
                    FfiConverterString.lower(`roomId`),
                    status
                )
            }
        }.let {
            // Lifting runs in `let`, after callWithHandle has already released its count, so
            // converting the result does not keep the object alive.
            FfiConverterTypeMlsGroupMutation.lift(it)
        }

    /**
     * The room id and both byte arrays are lowered in parameter order and passed to the native
     * call unchanged.
     */
    @Throws(MlsException::class)
    override fun decryptApplication(`roomId`: kotlin.String, `expectedAuthenticatedData`: kotlin.ByteArray, `message`: kotlin.ByteArray): MlsPlaintextMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_decrypt_application(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`expectedAuthenticatedData`),
                    FfiConverterByteArray.lower(`message`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsPlaintextMutation.lift(it)
        }

    @Throws(MlsException::class)
    override fun encryptApplication(`roomId`: kotlin.String, `authenticatedData`: kotlin.ByteArray, `plaintext`: kotlin.ByteArray): MlsMessageMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_encrypt_application(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`authenticatedData`),
                    FfiConverterByteArray.lower(`plaintext`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsMessageMutation.lift(it)
        }

    /**
     * Takes no arguments besides the cloned handle.
     */
    @Throws(MlsException::class)
    override fun generateKeyPackage(): MlsKeyPackageMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_generate_key_package(
                    it,
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsKeyPackageMutation.lift(it)
        }

    @Throws(MlsException::class)
    override fun hasUnpersistedChanges(): kotlin.Boolean =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_has_unpersisted_changes(
                    it,
                    status
                )
            }
        }.let {
            // The native result is raw, so it needs FfiConverterBoolean to become a Kotlin
            // Boolean.
            FfiConverterBoolean.lift(it)
        }

    @Throws(MlsException::class)
    override fun joinGroup(`roomId`: kotlin.String, `welcome`: kotlin.ByteArray): MlsGroupMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_join_group(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`welcome`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsGroupMutation.lift(it)
        }

    /**
     * Same as joinGroup, but expectedSender is also lowered and passed to the native call.
     */
    @Throws(MlsException::class)
    override fun joinGroupFromSender(`roomId`: kotlin.String, `welcome`: kotlin.ByteArray, `expectedSender`: MlsDeviceIdentity): MlsGroupMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_join_group_from_sender(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`welcome`),
                    FfiConverterTypeMlsDeviceIdentity.lower(`expectedSender`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsGroupMutation.lift(it)
        }

    /**
     * Uses only the room id; the pending commit itself stays on the native side.
     */
    @Throws(MlsException::class)
    override fun mergePendingCommit(`roomId`: kotlin.String): MlsGroupMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_merge_pending_commit(
                    it,
                    FfiConverterString.lower(`roomId`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsGroupMutation.lift(it)
        }

    /**
     * Returns an MlsCommitMutation, not a group mutation as joinGroup and mergePendingCommit do.
     */
    @Throws(MlsException::class)
    override fun prepareAddMember(`roomId`: kotlin.String, `keyPackage`: kotlin.ByteArray): MlsCommitMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_prepare_add_member(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`keyPackage`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsCommitMutation.lift(it)
        }

    @Throws(MlsException::class)
    override fun processHandshake(`roomId`: kotlin.String, `message`: kotlin.ByteArray, `expectedSender`: MlsDeviceIdentity): MlsGroupMutation =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_process_handshake(
                    it,
                    FfiConverterString.lower(`roomId`),
                    FfiConverterByteArray.lower(`message`),
                    FfiConverterTypeMlsDeviceIdentity.lower(`expectedSender`),
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsGroupMutation.lift(it)
        }

    /**
     * Returns the lifted state snapshot; restore in the companion takes a snapshot as a ByteArray.
     */
    @Throws(MlsException::class)
    override fun snapshot(): MlsStateSnapshot =
        callWithHandle {
            uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                UniffiLib.uniffi_superchat_mls_core_fn_method_mlsclient_snapshot(
                    it,
                    status
                )
            }
        }.let {
            FfiConverterTypeMlsStateSnapshot.lift(it)
        }

    companion object {
        /**
         * Builds a client from a device identity; there is no instance yet, so no counter is
         * involved, and the returned handle is lifted into a new MlsClient.
         */
        @Throws(MlsException::class)
        fun `create`(`identity`: MlsDeviceIdentity): MlsClient =
            FfiConverterTypeMlsClient.lift(
                uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                    UniffiLib.uniffi_superchat_mls_core_fn_constructor_mlsclient_create(
                        FfiConverterTypeMlsDeviceIdentity.lower(`identity`),
                        status
                    )
                }
            )

        /**
         * Rebuilds a client from snapshot bytes; if the native call reports an error status, it is
         * thrown as MlsException and no client is created.
         */
        @Throws(MlsException::class)
        fun `restore`(`snapshot`: kotlin.ByteArray): MlsClient =
            FfiConverterTypeMlsClient.lift(
                uniffiRustCallWithError(MlsException.ErrorHandler) { status ->
                    UniffiLib.uniffi_superchat_mls_core_fn_constructor_mlsclient_restore(
                        FfiConverterByteArray.lower(`snapshot`),
                        status
                    )
                }
            )
    }
}
