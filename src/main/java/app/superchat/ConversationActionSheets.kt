package app.superchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Unlike the other labels, this one has no RowScope receiver, so it can be placed outside a Row.
 */
internal val otherEmojiLambda: @Composable () -> Unit = {
    Text("Другой эмодзи с клавиатуры")
}

/**
 * The RowScope receiver matches Material3 button content slots.
 */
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
