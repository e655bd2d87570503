/*
 * Names six fixed sources of usage, from membership snapshots to AI providers.
 */
package app.superchat.messaging.server

enum class UsageSource {
    MEMBERSHIP_SNAPSHOT,
    OBJECT_INVENTORY,
    EDGE_METER,
    LIVEKIT_PARTICIPANT_SESSION,
    RECORDER_SESSION,
    AI_PROVIDER,
}
