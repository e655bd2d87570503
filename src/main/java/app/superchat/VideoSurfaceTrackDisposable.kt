/*
 * On Compose disposal, removes the SurfaceViewRenderer from the video track's renderers without
 * releasing the renderer.
 */
package app.superchat

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.SurfaceViewRenderer

internal class VideoSurfaceTrackDisposable(
    private val track: VideoTrack,
    private val renderer: SurfaceViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        track.removeRenderer(renderer)
    }
}
