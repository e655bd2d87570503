/*
 * Enumerates eight resource kinds, from API through WORKERS, with no extra data.
 */
package app.superchat.messaging.server

enum class CapacityPoolResource {
    API,
    POSTGRES,
    REDIS,
    S3,
    SCANNER,
    LIVEKIT,
    TURN,
    WORKERS,
}
