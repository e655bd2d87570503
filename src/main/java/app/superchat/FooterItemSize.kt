package app.superchat

/**
 * The measured size of one reaction footer item, in pixels.
 */
internal data class FooterItemSize(
    val width: Int,
    val height: Int,
)
