/*
 * Renders two tenant-admin surfaces from the view model's state: an invitation card and a
 * phone-recovery screen. Both keep form input in local saveable state, send it to
 * SuperchatViewModel methods on click, and disable their buttons while state.loading is set.
 * Results come back only through state. The invite card shows state.latestInviteCode once it is
 * non-null. The recovery screen lists state.tenantUsers to pick a subject and
 * state.phoneRecoveries to act on each request. It also runs a one-second clock and keeps one OTP
 * map that every request card shares.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.TenantUserDto
import kotlinx.coroutines.delay

/**
 * A tenant admin's admission invite: a code for a phone number, shared with the invitation text.
 */
@Composable
internal fun AdmissionInviteCard(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
) {
    // Read during composition because the click lambda below runs outside composition and cannot
    // read CompositionLocals.
    val context = LocalContext.current
    // Saveable, so a half-typed number survives rotation; it lives only in this card, not in the
    // view model.
    var phoneNumber by rememberSaveable { mutableStateOf("") }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(14.dp),
        color = androidPaper,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Приглашение в организацию", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                label = phoneNumberLabelText,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            // The number is sent untrimmed, but isNotBlank keeps a whitespace-only entry from
            // enabling the button.
            Button(
                onClick = { CreateAdmissionInviteRef(viewModel)(phoneNumber) },
                enabled = phoneNumber.isNotBlank() && !state.loading,
                content = createRecoveryCodeButtonText,
            )
            // The code block shows only while the state holds an invite code, whatever the phone
            // field contains.
            state.latestInviteCode?.let { code ->
                Text(code, style = MaterialTheme.typography.headlineSmall)
                Row {
                    // createChooser with a null title shows the system app picker instead of
                    // opening a default app.
                    Button(
                        onClick = {
                            context.startActivity(
                                android.content.Intent.createChooser(contactShareInviteIntent(contactInvitationText(code)), null),
                            )
                        },
                        content = shareInviteButtonText,
                    )
                    TextButton(onClick = viewModel::dismissAdmissionInvite, content = closeButtonText)
                }
            }
        }
    }
}

/**
 * Phone-number recovery for tenant admins: a request for one of the tenant's users, its code from
 * the new number, and completion by a second admin after the cooling period.
 */
@Composable
internal fun PhoneRecoveryScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
) {
    // Held as the state object rather than a delegate because it is handed to SubjectUserSelection
    // as well as read here.
    val subjectUserId = rememberSaveable { mutableStateOf("") }
    var oldPhone by rememberSaveable { mutableStateOf("") }
    var newPhone by rememberSaveable { mutableStateOf("") }
    var reasonCode by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, so OTP input is lost on activity recreation, unlike the saveable fields
    // above; one map serves every request card.
    val otpValues = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Ticks each second, so Complete becomes available when the cooling period ends.
    val now by produceState(viewModel.currentEpochSeconds()) {
        // The loop never ends on its own; produceState cancels it when the screen leaves
        // composition.
        while (true) {
            // Each tick sets a new value and recomposes the readers of now, so a card sees the end
            // of its cooling period at most about a second late.
            delay(1_000)
            value = viewModel.currentEpochSeconds()
        }
    }
    HomePanel("Восстановление номера", onBack = viewModel::closePhoneRecovery) {
        homeError(viewModel, state)
        // Keyed by userId, so the selection stays with the right row when the list changes;
        // duplicate ids would make the lazy list throw.
        items(state.tenantUsers, key = TenantUserDto::userId) { user ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = subjectUserId.value == user.userId, onClick = SubjectUserSelection(user, subjectUserId)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so that only the row's selectable handles taps, and one tap
                // selects once.
                RadioButton(selected = subjectUserId.value == user.userId, onClick = null)
                Text(user.displayName, modifier = Modifier.padding(start = 8.dp))
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(oldPhone, { oldPhone = it }, label = { Text("Старый номер") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(newPhone, { newPhone = it }, label = { Text("Новый номер") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(reasonCode, { reasonCode = it }, label = { Text("Код причины") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The button needs a selected user and three non-blank fields, so each value is
                // still non-empty after trimming; for example " 123 " is sent as "123".
                Button(
                    onClick = { viewModel.createPhoneRecovery(subjectUserId.value, oldPhone.trim(), newPhone.trim(), reasonCode.trim()) },
                    enabled = !state.loading && subjectUserId.value.isNotEmpty() &&
                        listOf(oldPhone, newPhone, reasonCode).all(String::isNotBlank),
                ) { Text("Создать заявку") }
            }
        }
        // Keyed by requestId, so each card keeps its own composition state across list updates.
        items(state.phoneRecoveries, key = PhoneRecoveryDto::requestId) { request ->
            Card(colors = CardDefaults.cardColors(containerColor = androidPaper)) {
                // The content PhoneRecoveryCardContent returns is invoked at once with the Card's
                // ColumnScope as receiver. now is passed so the card can compare it with the
                // cooling period.
                PhoneRecoveryCardContent(
                    request = request,
                    state = state,
                    onVerify = viewModel::verifyPhoneRecovery,
                    onComplete = viewModel::completePhoneRecovery,
                    nowEpochSeconds = now,
                    onCancel = viewModel::cancelPhoneRecovery,
                    otpValues = otpValues,
                )(this)
            }
        }
    }
}
