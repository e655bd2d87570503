/*
 * Bottom-sheet dialogs let the user pick a message reaction and a send-later time, each reporting
 * its result through callbacks. The reaction sheet offers a fixed grid of emoji plus a free-text
 * field that validCustomReaction gates. The schedule sheet keeps a ZonedDateTime in Compose state,
 * updates it from quick-offset buttons or chained platform date and time pickers, and passes epoch
 * seconds to onConfirm only when the time is still ahead of now. The top-level label lambdas are
 * reusable composable button contents.
 */
package app.superchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.ZonedDateTime

internal val otherEmojiLambda: @Composable () -> Unit = {
    Text("Другой эмодзи с клавиатуры")
}

internal val reactionButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Поставить реакцию")
}

internal val in15MinutesLambda: @Composable RowScope.() -> Unit = {
    Text("Через 15 минут")
}

internal val inAnHourLambda: @Composable RowScope.() -> Unit = {
    Text("Через час")
}

internal val pickDateTimeLambda: @Composable RowScope.() -> Unit = {
    Text("Выбрать дату и время")
}

internal val scheduleLambda: @Composable RowScope.() -> Unit = {
    Text("Запланировать")
}

/**
 * Each entry is one whole emoji string and may span several UTF-16 chars; some carry a variation
 * selector, such as the heart and the chili.
 */
internal val QuickReactionChoices = listOf(
    "👍", "❤️", "😂", "😮", "🙏", "🔥", "🎉", "👏", "😊", "😍",
    "🥰", "😘", "😁", "🤣", "😅", "😉", "😎", "🤔", "😢", "😭",
    "😡", "🤯", "😴", "🤗", "👎", "👌", "✌️", "💪", "🤝", "🙌",
    "🫶", "💯", "✅", "❌", "⭐", "💡", "☕", "🎂", "🎁", "🌹",
    "🌻", "🌞", "🌈", "🐱", "🐶", "🐦", "🚀", "🌶️"
)

// Accepts short non-letter input that contains at least one code point from the emoji/symbol blocks.
internal fun validCustomReaction(value: String): Boolean =
    value.isNotBlank() && value.length <= 16 &&
        value.none { it.isISOControl() || it.isWhitespace() || it.isLetter() } &&
        value.codePoints().anyMatch { codePoint ->
            (codePoint in 0x1F000..0x1FAFF) ||
                (codePoint in 0x2600..0x27BF) ||
                (codePoint in 0x2B00..0x2BFF)
        }

/**
 * Shows a grid of quick reactions and a custom field, and passes the chosen string to onSelect.
 * Tapping a grid cell sends immediately, while the custom value is sent only through the button,
 * which stays disabled until the text validates. Dismissal is left to the caller via onDismiss.
 */
@Composable
internal fun ReactionPickerSheet(
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    var customEmoji by remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = androidBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .imePadding()
        ) {
            Text("Выберите реакцию", style = MaterialTheme.typography.titleLarge)
            // Adaptive columns fit as many 52dp cells as the width allows, and the height cap
            // keeps the custom field and button visible below the grid.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 52.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 310.dp)
            ) {
                items(QuickReactionChoices) { emoji ->
                    TextButton(
                        onClick = { onSelect(emoji) },
                        modifier = Modifier.heightIn(min = 52.dp)
                    ) {
                        Text(
                            emoji,
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                }
            }
            // Input is cut to 16 chars, the same limit validCustomReaction checks, so the field
            // never holds text the length check would reject.
            OutlinedTextField(
                value = customEmoji,
                onValueChange = { customEmoji = it.take(16) },
                label = { Text("Свой эмодзи") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // For example, "👍" (two chars, code point 0x1F44D) enables the button, while "a😀"
            // stays disabled because it contains a letter.
            Button(
                onClick = { onSelect(customEmoji) },
                enabled = validCustomReaction(customEmoji),
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
            ) {
                Text("Отправить реакцию")
            }
        }
    }
}

/**
 * Edits a pending send time and reports it as epoch seconds. The value always lives in the system
 * default zone, whichever of the three inputs set it.
 */
@Composable
internal fun ScheduleMessageSheet(
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit
) {
    val context = LocalContext.current
    // The default is 15 minutes ahead, truncated to whole minutes so the displayed time has no
    // stray seconds.
    var selected by remember {
        mutableStateOf(ZonedDateTime.now().plusMinutes(15).withSecond(0).withNano(0))
    }
    var error by remember { mutableStateOf<String?>(null) }
    // Opens the date picker first and the time picker only after a date is chosen, so both parts
    // land in one ZonedDateTime. The platform picker uses 0-based months, hence the -1 going in
    // and the +1 coming back.
    fun pickDateTime() {
        // minDate blocks past days, but a past time on today can still be picked, which the
        // confirm button catches.
        DatePickerDialog(
            context,
            { _, year, month, day ->
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        selected = ZonedDateTime.of(
                            year, month + 1, day, hour, minute, 0, 0, ZoneId.systemDefault()
                        )
                        // A fresh choice clears any earlier error so it doesn't linger beside a
                        // new valid time.
                        error = null
                    },
                    selected.hour,
                    selected.minute,
                    DateFormat.is24HourFormat(context)
                ).show()
            },
            selected.year,
            selected.monthValue - 1,
            selected.dayOfMonth
        ).apply { datePicker.minDate = System.currentTimeMillis() }.show()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = androidBackground
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Отправить позже", style = MaterialTheme.typography.titleLarge)
            // The zone id is shown alongside the time, so the user can see which zone the picked
            // time is read in.
            Text(
                "Дата и время: ${formatScheduledEpochSeconds(selected.toEpochSecond())}\nЧасовой пояс: ${selected.zone.id}"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        selected = ZonedDateTime.now().plusMinutes(15)
                        error = null
                    }
                ) { Text("Через 15 мин") }
                TextButton(
                    onClick = {
                        selected = ZonedDateTime.now().plusHours(1)
                        error = null
                    }
                ) { Text("Через 1 ч") }
            }
            OutlinedButton(
                onClick = ::pickDateTime,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Выбрать дату и время")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The check runs at tap time rather than when the time was picked, since a once-valid
            // time can lapse while the sheet stays open. With now at 1000 s, a selection of 1005 s
            // shows the error and 1006 s is confirmed.
            Button(
                onClick = {
                    // Require the chosen time to be more than 5 seconds ahead of now.
                    if (selected.toEpochSecond() <= System.currentTimeMillis() / 1000 + 5) {
                        error = "Выберите время в будущем"
                    } else {
                        onConfirm(selected.toEpochSecond())
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Запланировать")
            }
        }
    }
}
