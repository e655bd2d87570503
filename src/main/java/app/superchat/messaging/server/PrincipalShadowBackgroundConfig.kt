/*
 * Settings for the background observer, checked when built: the queue capacity must be 1..1024 and
 * the timeout 1..5000 ms, otherwise IllegalArgumentException.
 */
package app.superchat.messaging.server

data class PrincipalShadowBackgroundConfig(
    val queueCapacity: Int = 32,
    val observationTimeoutMillis: Long = 250,
) {
    init {
        require(queueCapacity in 1..1024) { "principal_shadow_queue_capacity_invalid" }
        require(observationTimeoutMillis in 1..5_000) { "principal_shadow_timeout_invalid" }
    }
}
