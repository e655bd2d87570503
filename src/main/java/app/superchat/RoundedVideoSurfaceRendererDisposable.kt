/*
 * Releases the TextureViewRenderer when its Compose effect is disposed.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.TextureViewRenderer

internal class RoundedVideoSurfaceRendererDisposable(
    private val renderer: TextureViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        renderer.release()
    }
}
