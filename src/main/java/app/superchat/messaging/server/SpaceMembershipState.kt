/*
 * Lifecycle states of a space membership; memberships default to Active.
 */
package app.superchat.messaging.server

enum class SpaceMembershipState {
    Active,
    Suspended,
    Revoked,
}
