/*
 * Immutable view state that tells a poll card what to allow and show.
 */
package app.superchat

data class AndroidPollPresentation(
    val canVote: Boolean,
    val canClose: Boolean,
    val loading: Boolean,
    val statusLabel: String,
    val privacyLabel: String,
    val errorMessage: String?,
)
