/*
 * Wraps one event ID string as a trusted-device auth push envelope.
 */
package app.superchat

data class TrustedDeviceAuthPushEnvelope(
    val eventId: String,
)
