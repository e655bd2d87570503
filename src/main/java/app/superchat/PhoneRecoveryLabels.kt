/*
 * Each function takes no parameters and emits one fixed Text, so it fits any slot that expects a
 * parameterless composable.
 */
package app.superchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The texts of the phone-recovery card's code field and buttons.
 */
@Composable
internal fun OtpLabel() {
    Text("Код с нового номера")
}

@Composable
internal fun VerifyLabel() {
    Text("Проверить код")
}

@Composable
internal fun CompleteLabel() {
    Text("Завершить восстановление")
}

@Composable
internal fun CancelLabel() {
    Text("Отменить")
}
