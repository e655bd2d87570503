/*
 * Declares a JNA callback that receives callback data and a by-value F32 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteF32 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultF32.UniffiByValue): Unit
}
