/*
 * Releases the WebRTC SurfaceViewRenderer when its Compose DisposableEffect is disposed.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult
import livekit.org.webrtc.SurfaceViewRenderer

internal class VideoSurfaceRendererDisposable(
    private val renderer: SurfaceViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        renderer.release()
    }
}
