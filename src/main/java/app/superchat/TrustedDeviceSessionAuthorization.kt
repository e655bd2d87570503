/*
 * Wraps the session token of a persisted prepared session as the header value; the private
 * constructor leaves fromPersisted as the only way to build one.
 */
package app.superchat

/**
 * The device-session header of trusted-device requests, taken from a stored prepared session.
 */
internal class TrustedDeviceSessionAuthorization private constructor(
    val headerValue: String,
) {
    companion object {
        fun fromPersisted(prepared: TrustedDevicePreparedSession): TrustedDeviceSessionAuthorization =
            TrustedDeviceSessionAuthorization(prepared.sessionToken)
    }
}
