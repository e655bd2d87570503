/*
 * Whether a provider's inventory listing is a complete snapshot or may lag.
 */
package app.superchat.messaging.server

enum class ProviderInventoryConsistency {
    POINT_IN_TIME_COMPLETE,
    EVENTUALLY_CONSISTENT
}
