package app.superchat

/**
 * The self view's size in pixels after it has been fitted into the call area.
 */
internal data class SelfViewSize(
    val width: Float,
    val height: Float,
)
