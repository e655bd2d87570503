/*
 * Lays out a handle followed by an optional callback as a JNA structure, in the declared field
 * order. uniffiSetValue copies both fields from another instance. UniffiByValue is the variant
 * passed by value, defaulting to zero and null.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureDroppedCallbackStruct: Structure {
    @JvmField internal var `handle`: Long = 0.toLong()
    @JvmField internal var `free`: UniffiForeignFutureDroppedCallback? = null

    constructor(`handle`: Long = 0.toLong(),`free`: UniffiForeignFutureDroppedCallback? = null) {
        this.`handle` = `handle`
        this.`free` = `free`
    }

    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        `handle` = other.`handle`
        `free` = other.`free`
    }

    internal class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(`handle`,`free`,), Structure.ByValue

}
