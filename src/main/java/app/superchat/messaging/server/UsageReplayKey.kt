/*
 * Equality key over source and source event id, with a hash built from both fields so that equal
 * keys hash alike.
 */
package app.superchat.messaging.server

internal class UsageReplayKey(
    private val source: UsageSource,
    private val sourceEventId: String,
) {
    override fun equals(other: Any?): Boolean {
        return other is UsageReplayKey &&
            source == other.source &&
            sourceEventId == other.sourceEventId
    }

    override fun hashCode(): Int = 31 * source.hashCode() + sourceEventId.hashCode()
}
