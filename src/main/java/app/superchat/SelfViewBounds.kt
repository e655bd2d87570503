package app.superchat

/**
 * The range, in pixels, that the self view's top-left corner may take inside the call area.
 */
internal data class SelfViewBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
