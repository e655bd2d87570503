/*
 * Calls start or stop only when the wanted ringback state changes.
 */
package app.superchat

internal class CallRingbackStateMachine(private val start: () -> Boolean, private val stop: () -> Unit) {
    var active = false
        private set

    fun update(outgoing: Boolean, phase: AndroidCallPhase) {
        val desired = shouldPlayCallerRingback(outgoing, phase)
        if (desired && !active) {
            // If start returns false, the machine stays inactive, so the next update tries again.
            active = start()
        } else if (!desired && active) {
            stop()
            active = false
        }
    }

    fun close() {
        if (active) stop()
        active = false
    }
}
