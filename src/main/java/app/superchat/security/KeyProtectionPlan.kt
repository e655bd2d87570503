/*
 * Planner result: the chosen primary backend, recovery backends other than it, and a degraded
 * flag.
 */
package app.superchat.security

data class KeyProtectionPlan(
    val primary: KeyProtectionBackend,
    val recovery: Set<KeyProtectionBackend>,
    val degraded: Boolean,
)
