/*
 * Tracks whether frames are covered. cover bumps the generation, and release uncovers only while
 * resumed and when the frame's generation still matches.
 */
package app.superchat

class AndroidPrivacyFrameGate {
    var generation = 0L
        private set
    var covered = true
        private set

    fun cover() {
        generation += 1
        covered = true
    }

    fun release(frameGeneration: Long, resumed: Boolean): Boolean {
        if (!resumed || frameGeneration != generation) return false
        covered = false
        return true
    }
}
