package app.superchat

/** Presentation value for the current connection state. */
data class RealtimePresentation(
    val text: String,
    val stateDescription: String,
    val connected: Boolean,
)
