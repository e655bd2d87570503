/*
 * The outline is computed from the view's current width and height each time the view asks for it,
 * so it follows resizing; clipping also needs clipToOutline set on the view.
 */
package app.superchat

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a video view to a rounded rectangle of the given corner radius in pixels.
 */
internal class RoundedVideoOutlineProvider(
    private val radiusPx: Float,
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
    }
}
