/*
 * Shows a bar while a voice message is being recorded, with a running timer, a cancel button and a
 * send button. VoiceRecordingBar measures elapsed time against the monotonic boot clock, refreshes
 * it four times a second while recording is true, and formats it through voiceRecordingDuration.
 * After either button is tapped, both buttons are disabled and the label changes until the caller
 * sets recording to false.
 */
package app.superchat

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Negative input clamps to zero and the result is floored to whole seconds, so 125,400 ms gives
 * 125 s, shown as "2:05". Minutes never wrap into hours: 3,600,000 ms gives "60:00".
 */
internal fun voiceRecordingDuration(elapsedMillis: Long): String {
    val seconds = elapsedMillis.coerceAtLeast(0L) / 1_000L
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

@Composable
fun VoiceRecordingBar(
    recording: Boolean,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on recording, so a new start time is taken each time recording turns true. The
    // saveable value keeps the timer counting from the real start across configuration changes.
    val startedAt = rememberSaveable(recording) {
        if (recording) SystemClock.elapsedRealtime() else 0L
    }
    // Also keyed on recording, so the counter and the finishing flag reset for each new recording.
    val elapsedMillis = remember(recording) { mutableLongStateOf(0L) }
    val isFinishing = remember(recording) { mutableStateOf(false) }
    // A change of recording cancels this effect and relaunches it; with recording false the loop
    // body never runs. At a 250 ms tick the shown second lags its boundary by at most a quarter
    // second.
    LaunchedEffect(recording, startedAt) {
        while (recording) {
            elapsedMillis.longValue = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            delay(250)
        }
    }
    // This returns only after the remember and effect calls, so those calls happen on every
    // composition.
    if (!recording) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is set before the callback so both buttons disable on the next
            // recomposition, blocking a second cancel or send.
            IconButton(
                onClick = {
                    isFinishing.value = true
                    onCancel()
                },
                enabled = !isFinishing.value,
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = "Отменить голосовое сообщение")
            }
            Spacer(
                Modifier
                    .size(9.dp)
                    .background(MaterialTheme.colorScheme.error, CircleShape),
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
            ) {
                Text(
                    if (isFinishing.value) "Завершение записи…" else "Идёт запись",
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    voiceRecordingDuration(elapsedMillis.longValue),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics {
                        // Screen readers hear the duration together with a label instead of the
                        // bare digits.
                        contentDescription = "Длительность записи ${voiceRecordingDuration(elapsedMillis.longValue)}"
                    },
                )
            }
            FilledIconButton(
                onClick = {
                    isFinishing.value = true
                    onSend()
                },
                enabled = !isFinishing.value,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить голосовое сообщение")
            }
        }
    }
}
