/*
 * Declares the three states a principal value can take.
 */
package app.superchat.messaging.server

enum class PrincipalState {
    Active,
    Disabled,
    Erased,
}
