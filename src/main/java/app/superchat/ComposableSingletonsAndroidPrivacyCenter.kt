/*
 * Provides fixed Compose fragments for a privacy settings screen: icons, button labels, dialog
 * titles and list placeholders, each held once as a lambda in a singleton object for use as slot
 * content. None takes parameters or holds state. They read only the current theme's typography and
 * the package colors androidMuted and androidInk, so no call order is needed. The receiver type
 * decides where each one fits: RowScope lambdas go in row-based slots such as button content,
 * LazyItemScope lambdas are emitted as lazy list items, and plain lambdas fit any composable slot.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Suppress("unused")
object ComposableSingletonsAndroidPrivacyCenterKt {
    /**
     * A null contentDescription makes the icon decorative to accessibility services, so nearby
     * text must carry its meaning.
     */
    internal val lambda_1776684800: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-based slot.
     */
    internal val lambda_1791077144: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val lambda_1808136376: @Composable RowScope.() -> Unit = {
        Text("Обновить статусы")
    }

    internal val lambda_73506046: @Composable RowScope.() -> Unit = {
        Text("Отменить запрос")
    }

    internal val lambda_1150166702: @Composable () -> Unit = {
        Text("Подтверждение")
    }

    /**
     * Color and style are read at composition time, so a theme change restyles this empty-list
     * message.
     */
    internal val lambda_1370042194: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Список пуст.",
            color = androidMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Icon and label sit side by side in the row, and the 8dp start padding separates them.
     */
    internal val lambda_1402894279: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Block,
            contentDescription = null
        )

        Text(
            text = "Разблокировать",
            modifier = Modifier.padding(start = 8.dp)
        )
    }

    /**
     * fillMaxWidth with Arrangement.Center centers the spinner and label across the list width,
     * and the 28dp vertical padding gives the loading row height.
     */
    internal val lambda_1413822743: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the spinner is indeterminate.
            CircularProgressIndicator()

            Text(
                text = "Загружаем настройки…",
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }

    internal val lambda_1513722775: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * The heading semantics let screen readers jump to this section title.
     */
    internal val lambda_1581591411: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Заблокированные пользователи",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val lambda_980872886: @Composable () -> Unit = {
        Text(
            text = "Конфиденциальность",
            color = androidInk
        )
    }

    internal val lambda_2120798045: @Composable () -> Unit = {
        Text("Запросить удаление аккаунта?")
    }

    /**
     * Unlike the other icons here, this one has a description, which screen readers announce for
     * the control that holds it.
     */
    internal val lambda_306219862: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Назад"
        )
    }

    internal val lambda_34460959: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteForever,
            contentDescription = null
        )
    }

    internal val lambda_618806345: @Composable RowScope.() -> Unit = {
        Text("Продолжить")
    }
}
