/*
 * Holds the outcome of a native future that returns nothing, laid out by JNA as a struct with one
 * field. uniffiSetValue copies another result's status into this instance, and UniffiByValue is
 * the form passed by value.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

/**
 * A void result carries only the call status.
 */
@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureResultVoid: Structure {
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    constructor(`callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) {
        this.`callStatus` = `callStatus`
    }

    internal fun uniffiSetValue(other: UniffiForeignFutureResultVoid) {
        // The status object is assigned by reference, so both structs then share it.
        `callStatus` = other.`callStatus`
    }

    /**
     * By-value variant. Its default is a freshly created status.
     */
    internal class UniffiByValue(
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultVoid(`callStatus`,), Structure.ByValue

}
