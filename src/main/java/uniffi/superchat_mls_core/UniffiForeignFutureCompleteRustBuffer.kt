/*
 * Declares a JNA callback that receives callback data and a by-value RustBuffer result structure.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultRustBuffer.UniffiByValue): Unit
}
