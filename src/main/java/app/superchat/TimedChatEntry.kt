package app.superchat

import java.time.Instant

/**
 * createdAt may be null, so code that orders these entries has to place untimed ones somewhere.
 */
internal data class TimedChatEntry(
    val createdAt: Instant?,
    val entry: ChatTimelineEntry,
)
