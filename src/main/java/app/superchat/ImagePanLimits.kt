package app.superchat

/**
 * How far, in pixels, a zoomed image can be panned from its centre in each direction.
 */
data class ImagePanLimits(
    val horizontal: Float,
    val vertical: Float,
)
