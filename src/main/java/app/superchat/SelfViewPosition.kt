package app.superchat

/**
 * The self view's top-left corner in pixels.
 */
internal data class SelfViewPosition(
    val x: Float,
    val y: Float,
)
