/*
 * Holds the outbox storage switch, which stays off unless a caller enables it.
 */
package app.superchat

data class AndroidProfileMessageOutboxStorageConfig(
    val enabled: Boolean = false,
)
