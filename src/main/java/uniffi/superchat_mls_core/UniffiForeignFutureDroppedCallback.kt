/*
 * Declares a JNA callback that is given only a handle and returns Unit.
 */
package uniffi.superchat_mls_core

import com.sun.jna.Callback

internal interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(`handle`: Long): Unit
}
