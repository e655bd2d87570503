/*
 * The two consistency levels an object inventory can report: immutable point-in-time or unstable.
 */
package app.superchat.messaging.server

enum class S3CompatibleObjectInventoryConsistency { IMMUTABLE_POINT_IN_TIME, UNSTABLE }
