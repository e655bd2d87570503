/*
 * Declares a JNA callback that receives callback data and a by-value U32 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU32 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultU32.UniffiByValue): Unit
}
