/*
 * Reports milliseconds elapsed since this clock instance was created, taken from the monotonic
 * source so wall-clock changes do not shift it.
 */
package app.superchat.messaging.server

import kotlin.time.TimeSource

internal class SharedStateSystemMonotonicClock : LiveKitCapacityMonotonicClock {
    private val origin = TimeSource.Monotonic.markNow()

    /**
     * Clamped so the result is never negative.
     */
    override fun nowMillis(): Long = origin.elapsedNow().inWholeMilliseconds.coerceAtLeast(0L)
}
