package app.superchat

/**
 * Where one reaction footer item is placed, in pixels from the footer's top-left corner.
 */
internal data class FooterItemPosition(
    val x: Int,
    val y: Int,
)
