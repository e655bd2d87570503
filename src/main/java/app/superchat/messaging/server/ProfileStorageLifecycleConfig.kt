/*
 * A single switch for storage lifecycle handling, off unless explicitly enabled.
 */
package app.superchat.messaging.server

data class ProfileStorageLifecycleConfig(
    val enabled: Boolean = false,
)
