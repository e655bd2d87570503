/*
 * Calls onBlockingOverlayChange(false) when its disposable effect is disposed, clearing the
 * overlay flag.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult

class ChatScreenOverlayDispose(
    private val onBlockingOverlayChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBlockingOverlayChange(false)
    }
}
