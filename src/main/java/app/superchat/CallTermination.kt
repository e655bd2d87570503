/*
 * Waits the given delay, disconnects the room, pauses 250 ms, then finishes the activity.
 */
package app.superchat

import kotlinx.coroutines.delay

internal suspend fun LiveKitCallActivity.finishCallAfterDelay(finishDelayMillis: Long) {
    delay(finishDelayMillis)
    room.disconnect()
    delay(250)
    finish()
}
