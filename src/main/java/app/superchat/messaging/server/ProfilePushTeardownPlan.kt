/*
 * Result of a permitted teardown: move from expectedGeneration to nextGeneration, with disable,
 * purge and cancel flags defaulting to true.
 */
package app.superchat.messaging.server

class ProfilePushTeardownPlan(val profileHandle: OpaqueProfileHandle, val sessionFence: OpaquePushSessionFence, val expectedGeneration: Long, val nextGeneration: Long, val reason: ProfilePushTeardownReason, val disableRoute: Boolean = true, val purgePendingEvents: Boolean = true, val cancelNotifications: Boolean = true)
