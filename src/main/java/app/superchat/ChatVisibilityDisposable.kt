/*
 * Undoes a Compose effect's setup when it is disposed. It first detaches the observer from the
 * owner's lifecycle, then passes null to updateChatVisibility so the view model no longer treats
 * the chat as visible.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatVisibilityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: SuperchatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.updateChatVisibility(null)
    }
}
