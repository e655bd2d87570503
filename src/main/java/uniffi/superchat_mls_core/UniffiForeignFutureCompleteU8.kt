/*
 * Declares a JNA callback that receives callback data and a by-value U8 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU8 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultU8.UniffiByValue): Unit
}
