/*
 * Bundles a read receipt's size with its x and y offset.
 */
package app.superchat

data class ReceiptPlacement(
    val width: Int,
    val height: Int,
    val x: Int,
    val y: Int,
)
