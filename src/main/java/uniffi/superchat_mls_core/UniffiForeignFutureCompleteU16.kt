/*
 * Declares a JNA callback that receives callback data and a by-value U16 result.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU16 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultU16.UniffiByValue): Unit
}
