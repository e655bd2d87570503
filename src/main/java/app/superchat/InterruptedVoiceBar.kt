/*
 * Shows a full-width pale banner saying that one or more unfinished voice recordings exist, with
 * buttons to recover or delete the given recording. Recover passes the recording id straight to
 * onRecover. Delete first opens a confirmation dialog whose visibility flag is held in remembered
 * local state, and only confirming calls onDelete. The caller owns the recordings, the count and
 * both enabled flags.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
/**
 * Показывает компактную плашку с действиями восстановления для
 * незавершённых голосовых записей.
 */
fun InterruptedVoiceBar(
    recording: InterruptedVoiceRecording,
    count: Int,
    enabled: Boolean,
    canRecover: Boolean,
    onRecover: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    // The flag is keyed on recording.id, so when the banner switches to another recording an open
    // confirmation resets to hidden instead of carrying over to a file the user did not choose.
    var showDeleteDialog by remember(recording.id) {
        mutableStateOf(false)
    }

    if (showDeleteDialog) {
        // Tapping outside the dialog or pressing Cancel only hides it. Confirming hides it first
        // and then calls onDelete with the current recording's id.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Удалить незаконченную запись?") },
            text = {
                Text("Удалить файл из app-private storage?")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDelete(recording.id)
                    }
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog = false }
                ) {
                    Text("Отмена")
                }
            }
        )
    }

    Surface(
        color = AndroidPrimaryPale,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 6.dp
            )
        ) {
            // Only a count of exactly 1 gets the singular wording. Any other value is printed as
            // given, so a count of 3 reads "Незавершённых голосовых записей: 3".
            Text(
                text = if (count == 1) {
                    "Найдена незавершённая голосовая запись"
                } else {
                    "Незавершённых голосовых записей: $count"
                },
                style = MaterialTheme.typography.labelMedium
            )

            Text(
                text = "Файл сохранён. Перед новой записью " +
                    "восстановите его или удалите.",
                style = MaterialTheme.typography.labelSmall
            )

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Recover needs both enabled and canRecover. With enabled true and canRecover
                // false, only Delete stays active.
                TextButton(
                    onClick = { onRecover(recording.id) },
                    enabled = enabled && canRecover
                ) {
                    Text("Восстановить")
                }

                // Depends on enabled alone and just opens the confirmation. Nothing is deleted
                // until the dialog's confirm button is pressed.
                TextButton(
                    onClick = {
                        showDeleteDialog = true
                    },
                    enabled = enabled
                ) {
                    Text("Удалить")
                }
            }
        }
    }
}
