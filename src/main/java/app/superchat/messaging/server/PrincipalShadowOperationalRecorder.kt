/*
 * A single-method interface that receives each operational event, so a lambda can act as the
 * recorder.
 */
package app.superchat.messaging.server

fun interface PrincipalShadowOperationalRecorder {
    fun record(event: PrincipalShadowOperationalEvent)
}
