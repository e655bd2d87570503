/*
 * Operational events for the principal shadow. The background observer reports five of them
 * through the runtime.
 */
package app.superchat.messaging.server

enum class PrincipalShadowOperationalEvent {
    INITIALIZATION_FAILED,
    READ_FAILURE,
    ENQUEUED,
    DROPPED,
    COMPLETED,
    TIMED_OUT,
    CLOSED,
}
