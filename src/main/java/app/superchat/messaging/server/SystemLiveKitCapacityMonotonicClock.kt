/*
 * Counts milliseconds since construction on the monotonic source; readings start at zero and never
 * go negative.
 */
package app.superchat.messaging.server

import kotlin.time.TimeSource

internal class SystemLiveKitCapacityMonotonicClock : LiveKitCapacityMonotonicClock {
    private val origin = TimeSource.Monotonic.markNow()

    override fun nowMillis(): Long = origin.elapsedNow().inWholeMilliseconds.coerceAtLeast(0)
}
