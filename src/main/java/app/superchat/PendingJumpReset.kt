/*
 * Callback that clears the pending jump when passed false, but only if the jump still points at
 * this target.
 */
package app.superchat

import androidx.compose.runtime.MutableState

internal class PendingJumpReset(private val targetId: String, private val pendingJump: MutableState<String?>) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        if (!visible && pendingJump.value == targetId) {
            pendingJump.value = null
        }
    }
}
