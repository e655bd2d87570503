package app.superchat

/**
 * missed is a separate flag from the title and detail text.
 */
internal data class CallHistoryPresentation(
    val title: String,
    val detail: String,
    val clock: String,
    val missed: Boolean,
)
