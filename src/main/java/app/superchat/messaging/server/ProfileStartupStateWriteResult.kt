/*
 * Lists the three outcomes of a startup-state write: applied with a version, conflict, or
 * disabled.
 */
package app.superchat.messaging.server

sealed interface ProfileStartupStateWriteResult {
    class Applied(
        val stateVersion: Long,
    ) : ProfileStartupStateWriteResult {
        init {
            // A version of zero or below throws IllegalArgumentException, so every Applied result
            // carries a positive version.
            require(stateVersion > 0L) { "profile_startup_write_state_version_invalid" }
        }

        override fun toString(): String = "ProfileStartupStateWriteResult.Applied(REDACTED)"
    }

    data object Conflict : ProfileStartupStateWriteResult

    data object Disabled : ProfileStartupStateWriteResult
}
