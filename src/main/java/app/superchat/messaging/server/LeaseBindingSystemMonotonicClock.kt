/*
 * Supplies the milliseconds elapsed since construction from a monotonic source, clamped at zero
 * and unaffected by wall-clock changes.
 */
package app.superchat.messaging.server

import kotlin.time.TimeSource

internal class LeaseBindingSystemMonotonicClock : LiveKitCapacityMonotonicClock {
    private val origin = TimeSource.Monotonic.markNow()
    override fun nowMillis(): Long = origin.elapsedNow().inWholeMilliseconds.coerceAtLeast(0L)
}
