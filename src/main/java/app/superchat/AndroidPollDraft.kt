/*
 * Holds the poll input before sending, with the closing time in epoch seconds or null.
 */
package app.superchat

internal data class AndroidPollDraft(
    val question: String,
    val options: List<String>,
    val multipleChoice: Boolean,
    val closesAtEpochSeconds: Long?,
)
