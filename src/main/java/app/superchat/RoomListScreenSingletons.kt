/*
 * Holds the room list screen's fixed Russian-language UI fragments as top-level composable
 * lambdas, each ready to pass into a Material 3 slot parameter. A top-level val is initialized
 * once, so every call site gets the same lambda instance, and Compose sees an unchanged slot
 * argument between recompositions. The receiver type matches the slot: RowScope for button
 * content, LazyItemScope for rows inside a lazy list, and no receiver for field labels, icons and
 * plain text. None of the lambdas read state, so what they draw never changes.
 */
package app.superchat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description gives screen readers a spoken label, since the button shows only the
 * plus icon.
 */
internal val newConversationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Add,
        contentDescription = "Новый разговор",
    )
}

internal val shareInviteButtonText: @Composable RowScope.() -> Unit = {
    Text("Поделиться приглашением")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val infoMessageText: @Composable () -> Unit = {
    Text("Мы подготовим сообщение со ссылкой на приложение. Вы сами выберете, когда его отправить.")
}

internal val searchLabelText: @Composable () -> Unit = {
    Text("Поиск")
}

/**
 * A null content description marks the icon as decorative, so the field's "Поиск" label is what
 * gets announced.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

internal val inMessagesButtonText: @Composable RowScope.() -> Unit = {
    Text("В сообщениях")
}

/**
 * Drawn as a lazy list item in the androidMuted colour.
 */
internal val noMessagesFoundText: @Composable LazyItemScope.() -> Unit = {
    Text("В сообщениях ничего не найдено", color = androidMuted)
}

internal val findInContactsButtonText: @Composable RowScope.() -> Unit = {
    Text("Найти в контактах")
}

internal val nameOrNumberText: @Composable () -> Unit = {
    Text("Имя или номер")
}

/**
 * Draws the same icon as searchIcon but is a separate instance, so a second search field can use
 * its own slot value.
 */
internal val searchIconTwo: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

internal val refreshButtonText: @Composable RowScope.() -> Unit = {
    Text("Обновить")
}

internal val showContactsButtonText: @Composable RowScope.() -> Unit = {
    Text("Показать контакты")
}

/**
 * Places the spinner and its caption side by side, centred vertically against each other.
 */
internal val readingPhoneBookLoadingRow: @Composable LazyItemScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner is kept small, at 18 dp with a 2 dp stroke, to sit at text height.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        // The 9 dp start padding keeps the caption clear of the spinner.
        Text(
            "Читаем телефонную книгу…",
            modifier = Modifier.padding(start = 9.dp),
            color = androidMuted,
        )
    }
}

/**
 * Uses the same layout as readingPhoneBookLoadingRow, and only the caption differs.
 */
internal val checkingNumberLoadingRow: @Composable LazyItemScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(
            "Проверяем номер…",
            modifier = Modifier.padding(start = 9.dp),
            color = androidMuted,
        )
    }
}

/**
 * Uses the smaller bodySmall style and the muted colour to mark this as a secondary hint.
 */
internal val checkingUserHintText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Проверим, кто уже в superchat, после подключения устройства.",
        color = androidMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Passes the heading text together with the value 1 to ContactSectionTitle.
 */
internal val phoneNumberSectionTitle: @Composable LazyItemScope.() -> Unit = {
    ContactSectionTitle("По номеру", 1)
}

internal val findParticipantText: @Composable () -> Unit = {
    Text("Найти участника в superchat")
}

internal val findButtonText: @Composable RowScope.() -> Unit = {
    Text("Найти")
}

internal val groupNameText: @Composable () -> Unit = {
    Text("Название группы")
}

internal val createGroupButtonText: @Composable RowScope.() -> Unit = {
    Text("Создать группу")
}

internal val phoneNumberLabelText: @Composable () -> Unit = {
    Text("Номер телефона")
}

internal val createRecoveryCodeButtonText: @Composable RowScope.() -> Unit = {
    Text("Создать код восстановления")
}

internal val findPersonButtonText: @Composable RowScope.() -> Unit = {
    Text("Найти человека")
}

/**
 * Like the other RowScope lambdas, this is meant to be used as button content.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}
