/*
 * Bundles a reaction footer's overall width and height with the position of each item.
 */
package app.superchat

internal data class ReactionFooterPlacement(
    val width: Int,
    val height: Int,
    val positions: List<FooterItemPosition>,
)
