/*
 * Cause of a teardown, passed unchanged into ProfilePushTeardownPlan.
 */
package app.superchat.messaging.server

enum class ProfilePushTeardownReason { Logout, SessionRevoked, ProfilePurged }
