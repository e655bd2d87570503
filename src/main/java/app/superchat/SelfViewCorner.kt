/*
 * Renaming an entry changes the value the call screen saves.
 */
package app.superchat

/**
 * The corner the self view snaps to; its name is what the call screen saves.
 */
internal enum class SelfViewCorner {
    TopStart,
    TopEnd,
    BottomStart,
    BottomEnd,
}
