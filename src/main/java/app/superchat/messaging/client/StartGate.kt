/*
 * Only the first tryStart call returns true, because the compare-and-set is atomic; every later
 * call returns false.
 */
package app.superchat.messaging.client

import kotlinx.coroutines.flow.MutableStateFlow

class StartGate {
    private val started = MutableStateFlow(false)

    fun tryStart(): Boolean = started.compareAndSet(expect = false, update = true)
}
