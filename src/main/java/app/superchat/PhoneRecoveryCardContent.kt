/*
 * Renders one phone-recovery request as a card with the old and new phone previews, who created,
 * verified and completed it, a status line, and the actions its status allows. While verification
 * is pending, a code is typed into a map shared across cards and keyed by request id, and
 * verifying sends and then clears that entry. While cooling, only a signed-in user other than the
 * creator can complete, and only once the deadline has passed. Every action is disabled while the
 * shared state is loading.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryStatus

internal class PhoneRecoveryCardContent(
    private val request: PhoneRecoveryDto,
    private val state: SuperchatState,
    private val onVerify: (String, String) -> Unit,
    private val onComplete: (String) -> Unit,
    private val nowEpochSeconds: Long,
    private val onCancel: (String) -> Unit,
    private val otpValues: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(thisCard: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "${request.oldPhonePreview} → ${request.newPhonePreview}",
                fontWeight = FontWeight.SemiBold,
            )
            // Only the first 12 characters of the subject id are shown, followed by an ellipsis
            // whatever the id's length.
            Text("Пользователь: ${request.subjectUserId.take(12)}…")
            Text(
                "Создал: ${request.createdByUserId}; подтвердил: ${request.verifiedByUserId ?: "—"}; " +
                    "завершил: ${request.completedByUserId ?: "—"}",
                style = MaterialTheme.typography.bodySmall,
            )
            val statusText =
                when (request.status) {
                    PhoneRecoveryStatus.PendingVerification -> "Ожидается код нового номера"
                    // The deadline is shown as raw epoch seconds.
                    PhoneRecoveryStatus.Cooling -> "Охлаждение до ${request.coolingUntilEpochSeconds}"
                    PhoneRecoveryStatus.Completed -> "Завершено; сессии отозваны"
                    PhoneRecoveryStatus.Cancelled -> "Отменено"
                    PhoneRecoveryStatus.Failed -> "Проверка не пройдена"
                    PhoneRecoveryStatus.Expired -> "Код истёк"
                }
            Text(
                statusText,
                style = MaterialTheme.typography.bodySmall,
            )
            // The code field and verify button exist only in this status.
            if (request.status == PhoneRecoveryStatus.PendingVerification) {
                // Codes are keyed by request id, so several cards share one map without mixing
                // codes, and a missing entry shows as an empty field.
                val otp = otpValues.value[request.requestId].orEmpty()
                // Keying remember on the request rebuilds the callback when the request changes,
                // so it never writes under a stale id. For example, typing "12a3456789" stores
                // "123456".
                val onOtpChange: (String) -> Unit =
                    remember(request) {
                        { value ->
                            // Keep only digits, at most six of them.
                            val digits = value.filter { it.isDigit() }.take(6)
                            // Adding the pair builds a new map and assigns it, so the state holder
                            // receives a new value rather than an in-place change.
                            otpValues.value = otpValues.value + (request.requestId to digits)
                        }
                    }
                val onVerifyClick: () -> Unit =
                    remember(onVerify, request) {
                        {
                            // The code is read from the map at click time rather than from the
                            // captured otp, so the latest digits are sent.
                            onVerify(request.requestId, otpValues.value[request.requestId].orEmpty())
                            // Removing the entry after sending empties the field.
                            otpValues.value = otpValues.value - request.requestId
                        }
                    }
                OutlinedTextField(
                    value = otp,
                    onValueChange = onOtpChange,
                    label = { OtpLabel() },
                    singleLine = true,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is enabled only with exactly six digits, because a missing entry
                // gives a null length, which never equals 6.
                Button(
                    onClick = onVerifyClick,
                    enabled =
                        !state.loading &&
                            otpValues.value[request.requestId]?.length == 6,
                ) {
                    VerifyLabel()
                }
            }
            if (request.status == PhoneRecoveryStatus.Cooling) {
                // The creator cannot complete their own request, and cooling must be over.
                val canComplete =
                    !state.loading &&
                        request.createdByUserId != state.signedInUserId &&
                        (request.coolingUntilEpochSeconds ?: Long.MAX_VALUE) <= nowEpochSeconds
                val onCompleteClick: () -> Unit =
                    remember(onComplete, request) {
                        { onComplete(request.requestId) }
                    }
                Button(
                    onClick = onCompleteClick,
                    enabled = canComplete,
                ) {
                    CompleteLabel()
                }
                // Only the creator gets a hint explaining the disabled button, while loading or an
                // unfinished cooldown shows none.
                if (request.createdByUserId == state.signedInUserId) {
                    Text(
                        "Завершение доступно только второму оператору.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Cancel is offered in both active statuses, and every other status shows no actions.
            if (
                request.status == PhoneRecoveryStatus.PendingVerification ||
                request.status == PhoneRecoveryStatus.Cooling
            ) {
                val onCancelClick: () -> Unit =
                    remember(onCancel, request) {
                        { onCancel(request.requestId) }
                    }
                TextButton(
                    onClick = onCancelClick,
                    enabled = !state.loading,
                ) {
                    CancelLabel()
                }
            }
        }
    }
}
