/*
 * Two-valued state telling whether a legacy unscoped profile is absent or present.
 */
package app.superchat.messaging.server

enum class LegacyUnscopedProfileState {
    Absent,
    Present,
}
