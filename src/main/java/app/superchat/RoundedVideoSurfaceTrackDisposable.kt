/*
 * When the Compose effect is disposed, detaches the renderer from the video track without
 * releasing the renderer itself.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

internal class RoundedVideoSurfaceTrackDisposable(
    private val track: VideoTrack,
    private val renderer: TextureViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        track.removeRenderer(renderer)
    }
}
