/*
 * An immutable value: record never mutates, and returns the next state paired with the
 * disposition. Two launches count as the same launch when their storageKey values match,
 * regardless of object equality.
 */
package app.superchat

/**
 * Push launches waiting for the view model, and the storage keys of those it has completed.
 */
data class AndroidPushInboxState(
    val completedKeys: Set<String> = emptySet(),
    val pending: List<AndroidPushLaunch> = emptyList(),
) {
    /**
     * Adds the launch to pending unless its key is already completed or pending; the state is
     * returned unchanged in those cases.
     */
    fun record(launch: AndroidPushLaunch): Pair<AndroidPushInboxState, AndroidPushRecordDisposition> {
        val key = launch.storageKey()
        return when {
            // The completed set is checked first, so a key that is both completed and pending
            // reports AlreadyCompleted.
            key in completedKeys -> this to AndroidPushRecordDisposition.AlreadyCompleted
            pending.any { it.storageKey() == key } -> this to AndroidPushRecordDisposition.AlreadyPending
            else -> copy(pending = pending + launch) to AndroidPushRecordDisposition.NewlyPersisted
        }
    }
}
