/*
 * Produces reconnect delays that grow exponentially and carry random jitter. Each call doubles a
 * ceiling from initialDelayMillis once per recorded failure, capped at maxBackoffMillis, and then
 * counts one more failure. The jittered ceiling can be raised by an optional retryAfterMillis
 * floor, but the result never exceeds maxDelayMillis. reset() zeroes the count, so the next delay
 * starts from the initial value again.
 */
package app.superchat.messaging.client

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

class ReconnectBackoff(
    private val initialDelayMillis: Long = 1_000,
    private val maxBackoffMillis: Long = 30_000,
    private val maxDelayMillis: Long = 60_000,
    private val jitterRatio: Double = 0.2,
    private val randomUnit: () -> Double = { Random.nextDouble() },
) {
    private var failures = 0

    init {
        require(initialDelayMillis in 1..maxBackoffMillis) {
            "invalid_messaging_reconnect_initial_delay"
        }
        require(maxBackoffMillis in 1..30_000) { "invalid_messaging_reconnect_backoff_limit" }
        require(maxDelayMillis in maxBackoffMillis..60_000) {
            "invalid_messaging_reconnect_max_delay"
        }
        require(jitterRatio in 0.0..0.5) { "invalid_messaging_reconnect_jitter" }
    }

    fun nextDelayMillis(retryAfterMillis: Long? = null): Long {
        var ceiling = initialDelayMillis
        repeat(min(failures, 30)) {
            ceiling = min(ceiling * 2, maxBackoffMillis)
        }
        failures = min(failures + 1, 31)
        val sample = randomUnit().let { if (it.isFinite()) min(max(it, 0.0), 1.0) else 0.5 }
        // With the defaults, the first call returns 800 to 1200 ms, which is 1000 times (0.8 plus
        // 0.4 times the sample).
        val jittered = (ceiling * (1.0 - jitterRatio + (2.0 * jitterRatio * sample)))
            .roundToLong()
            .coerceIn(1, maxBackoffMillis)
        val serverFloor = retryAfterMillis?.coerceIn(1, maxDelayMillis) ?: 0L
        return max(jittered, serverFloor).coerceAtMost(maxDelayMillis)
    }

    fun reset() {
        failures = 0
    }
}
