/*
 * Declares a JNA callback that receives callback data and a by-value U64 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU64 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultU64.UniffiByValue): Unit
}
