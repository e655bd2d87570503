/*
 * Replay key used by the rollup: two events with the same source and source event id count as one
 * logical event.
 */
package app.superchat.messaging.server

internal class UsageRollupReplayKey(
    private val source: UsageSource,
    private val sourceEventId: String,
) {
    override fun equals(other: Any?): Boolean {
        return other is UsageRollupReplayKey &&
            source == other.source &&
            sourceEventId == other.sourceEventId
    }

    override fun hashCode(): Int = 31 * source.hashCode() + sourceEventId.hashCode()
}
