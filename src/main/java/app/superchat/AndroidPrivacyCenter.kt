/*
 * Renders the privacy center screen and holds the small pure helpers behind its decisions.
 * PrivacyCenterScreen reads an AndroidPrivacyCenterState and never changes it: every user action
 * is reported upward through a callback, and the caller is expected to supply a new state. From
 * the state's request list it picks the newest export and the newest deletion request with
 * latestPrivacyRequest. canDownloadFromAndroid and canCancelFromAndroid then decide which buttons
 * each request card shows and what they do. A non-null mutationKey disables most actions, and an
 * account deletion only starts after a typed confirmation in a dialog.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestStatus
import app.superchat.messaging.domain.PrivacyRequestType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Returns true only when both the epoch and the user id still match, so a response started under
 * another epoch or another user is rejected. Because expectedUserId is non-null, a null
 * currentUserId (no user) never matches.
 */
internal fun privacyResponseBelongsToSession(
    expectedEpoch: Long,
    expectedUserId: String,
    currentEpoch: Long,
    currentUserId: String?,
): Boolean = expectedEpoch == currentEpoch && expectedUserId == currentUserId

/**
 * Maps each status to its user-facing label. The when is used as an expression, so adding a status
 * value without a branch here fails to compile rather than showing a blank label.
 */
fun PrivacyRequestStatus.androidLabel(): String = when (this) {
    PrivacyRequestStatus.Requested -> "Запрос принят"
    PrivacyRequestStatus.Processing -> "Готовим данные"
    PrivacyRequestStatus.Ready -> "Готово к скачиванию"
    PrivacyRequestStatus.Completed -> "Завершено"
    PrivacyRequestStatus.Cancelled -> "Отменено"
    PrivacyRequestStatus.BlockedLegalHold -> "Приостановлено по юридическим основаниям"
    PrivacyRequestStatus.Failed -> "Не удалось выполнить"
}

/**
 * Only a request still in Requested can be cancelled; once it is Processing or in any later
 * status, the cancel button disappears.
 */
internal fun PrivacyRequestDto.canCancelFromAndroid(): Boolean =
    status == PrivacyRequestStatus.Requested

/**
 * Only data exports can be downloaded, and only in Ready or Completed; deletion requests never
 * qualify, whatever their status.
 */
internal fun PrivacyRequestDto.canDownloadFromAndroid(): Boolean =
    type == PrivacyRequestType.DataExport &&
        status in setOf(PrivacyRequestStatus.Ready, PrivacyRequestStatus.Completed)

/**
 * Keeps the requests of one type and returns the one with the greatest createdAt. It returns null
 * when none match, and on a tie maxByOrNull keeps the first of the tied elements in list order.
 */
internal fun latestPrivacyRequest(
    requests: List<PrivacyRequestDto>,
    type: PrivacyRequestType,
): PrivacyRequestDto? = requests.filter { it.type == type }.maxByOrNull { it.createdAt }

/**
 * Builds the whole screen as one LazyColumn: first-load progress, an error card, the phone
 * discoverability switch, the blocked users list, the export and deletion cards, and a refresh
 * button. Buttons that start a server change are disabled while state.mutationKey is non-null, so
 * a second change cannot be started while one is pending.
 */
@Composable
internal fun PrivacyCenterScreen(
    state: AndroidPrivacyCenterState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSetPhoneDiscoverable: (Boolean) -> Unit,
    onUnblock: (String) -> Unit,
    onCreateExport: () -> Unit,
    onDownloadExport: (String) -> Unit,
    onCreateDeletion: () -> Unit,
    onCancelRequest: (String) -> Unit,
    onClearError: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes, such as rotation, as
    // well as across recomposition.
    var showDeletionConfirmation by rememberSaveable { mutableStateOf(false) }
    // Both latest requests are recomputed on every recomposition from state.requests, so the cards
    // always reflect the newest request of each type in the current state.
    val latestExport = latestPrivacyRequest(state.requests, PrivacyRequestType.DataExport)
    val latestDeletion = latestPrivacyRequest(state.requests, PrivacyRequestType.AccountDeletion)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Приватность") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        DsIcon(AppIcon.ChevronLeft, "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidBackground),
            )
        },
        containerColor = androidBackground,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The bar only shows for the first load; on a later refresh loaded is already true, so
            // no bar appears, and only the refresh button is disabled.
            if (state.loading && !state.loaded) {
                item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            // The error card stays until onClearError is called and the caller clears
            // errorMessage; hiding it is not handled locally.
            state.errorMessage?.let { error ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = androidErrorContainer)) {
                        Column(Modifier.fillMaxWidth().padding(14.dp)) {
                            Text(error)
                            TextButton(onClick = onClearError, modifier = Modifier.align(Alignment.End)) {
                                Text("Скрыть")
                            }
                        }
                    }
                }
            }

            item {
                PrivacySection("Поиск по номеру") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Разрешать находить меня", fontWeight = FontWeight.SemiBold)
                            Text(
                                "Люди с вашим номером смогут найти ваш аккаунт.",
                                color = androidMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The switch stays disabled until the server value is known, so an unknown
                        // setting is never shown as a real "off" that the user could flip.
                        Switch(
                            checked = state.phoneDiscoverable,
                            enabled = state.phoneDiscoverabilityKnown && state.mutationKey == null,
                            onCheckedChange = onSetPhoneDiscoverable,
                            modifier = Modifier.semantics {
                                // Gives screen readers an explicit allowed or denied description
                                // in place of the bare switch state.
                                stateDescription = if (state.phoneDiscoverable) "Разрешено" else "Запрещено"
                            },
                        )
                    }
                }
            }

            item {
                Text(
                    "Заблокированные пользователи",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The empty hint waits for loaded, so an empty list during the first load is not shown
            // as "no blocked users".
            if (state.loaded && state.blockedUsers.isEmpty()) {
                item {
                    Text(
                        "Пользователи, которых вы заблокировали, появятся здесь.",
                        color = androidMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // userId is the LazyColumn item key, and Compose requires these keys to be unique, so
            // blockedUsers must not hold the same userId twice.
            items(
                items = state.blockedUsers,
                key = { user -> user.userId },
            ) { user ->
                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = androidPaper),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        UserAvatar(user.displayLabel, size = 46.dp)
                        Column(Modifier.weight(1f)) {
                            Text(user.displayLabel, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Joins whichever facts exist with " · ". For example, username "u1",
                            // no phone number and an active call give "u1 · есть активный звонок".
                            // When there are no facts and no call, the string is empty and no
                            // second line is drawn.
                            val details = buildList {
                                user.accountFacts?.let { add(it.username) }
                                user.accountFacts?.phoneNumber?.let { add(it) }
                                if (user.hasActiveCall) add("есть активный звонок")
                            }.joinToString(" · ")
                            if (details.isNotEmpty()) {
                                Text(
                                    details,
                                    color = androidMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // Each row reports only the userId; the row stays until the caller's new
                        // state drops that user.
                        Button(
                            onClick = { onUnblock(user.userId) },
                            enabled = state.mutationKey == null,
                        ) { Text("Убрать") }
                    }
                }
            }

            item {
                // The primary button does one of two things. It downloads when the latest export
                // is Ready or Completed, and otherwise requests a new export. It is enabled with
                // no export at all, after a Cancelled, Completed or Failed one, or when a download
                // is possible. For example, a Processing or BlockedLegalHold export leaves it
                // disabled, while a Completed export enables it as a download. onCancel is only
                // non-null for a Requested export, which is what makes the cancel button appear.
                PrivacyRequestCard(
                    title = "Экспорт данных",
                    description = "Создайте защищённую копию данных аккаунта. Ссылка на скачивание имеет ограниченный срок действия.",
                    request = latestExport,
                    primaryLabel = if (latestExport?.canDownloadFromAndroid() == true) {
                        "Скачать экспорт"
                    } else {
                        "Запросить экспорт"
                    },
                    primaryEnabled = state.loaded &&
                        state.mutationKey == null &&
                        (latestExport == null ||
                            latestExport.status in setOf(
                                PrivacyRequestStatus.Cancelled,
                                PrivacyRequestStatus.Completed,
                                PrivacyRequestStatus.Failed,
                            ) ||
                            latestExport.canDownloadFromAndroid()),
                    onPrimary = {
                        if (latestExport?.canDownloadFromAndroid() == true) {
                            // Inside this branch latestExport is known to be non-null because the
                            // safe call above returned true.
                            onDownloadExport(latestExport.requestId)
                        } else {
                            // Reached for a missing, Cancelled or Failed export; other statuses
                            // keep the button disabled, so it cannot be clicked then.
                            onCreateExport()
                        }
                    },
                    onCancel = latestExport
                        ?.takeIf(PrivacyRequestDto::canCancelFromAndroid)
                        ?.let { pendingExport -> { onCancelRequest(pendingExport.requestId) } },
                    icon = { DsIcon(AppIcon.Upload, "Экспорт") },
                )
            }
            item {
                // Unlike the export card, the primary button only opens the confirmation dialog;
                // onCreateDeletion is called later from the dialog. The button is enabled under
                // the same rules as a new export, so a Requested, Processing or BlockedLegalHold
                // deletion blocks a second request.
                PrivacyRequestCard(
                    title = "Удаление аккаунта",
                    description = "Удаление выполняется сервером после периода ожидания. До начала обработки запрос можно отменить.",
                    request = latestDeletion,
                    primaryLabel = "Запросить удаление",
                    primaryEnabled = state.loaded &&
                        state.mutationKey == null &&
                        (latestDeletion == null ||
                            latestDeletion.status in setOf(
                                PrivacyRequestStatus.Cancelled,
                                PrivacyRequestStatus.Completed,
                                PrivacyRequestStatus.Failed,
                            )),
                    onPrimary = { showDeletionConfirmation = true },
                    onCancel = latestDeletion
                        ?.takeIf(PrivacyRequestDto::canCancelFromAndroid)
                        ?.let { pendingDeletion -> { onCancelRequest(pendingDeletion.requestId) } },
                    destructive = true,
                    icon = { DsIcon(AppIcon.Trash, "Удаление") },
                )
            }
            // Refresh is blocked both during any load and while a change is pending, so two
            // reloads or a reload during a change cannot overlap.
            item {
                OutlinedButton(
                    onClick = onRefresh,
                    enabled = !state.loading && state.mutationKey == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Обновить состояние") }
            }
        }
    }

    // The dialog is composed outside the Scaffold. Confirming closes it before calling
    // onCreateDeletion, so it cannot be confirmed twice.
    if (showDeletionConfirmation) {
        ConfirmAccountDeletionDialog(
            onDismiss = { showDeletionConfirmation = false },
            onConfirm = {
                showDeletionConfirmation = false
                onCreateDeletion()
            },
        )
    }
}

/**
 * Shared card frame with a title and spaced content; PrivacyRequestCard builds on it.
 */
@Composable
internal fun PrivacySection(
    title: String,
    content: @Composable () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = androidPaper),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Lays out one request card: description, then status and earliest execution time when a request
 * exists, then the primary button. The cancel button is drawn only when onCancel is non-null, and
 * a warning line is added when destructive is true. The card holds no state and takes every
 * decision from its parameters.
 */
@Composable
private fun PrivacyRequestCard(
    title: String,
    description: String,
    request: PrivacyRequestDto?,
    primaryLabel: String,
    primaryEnabled: Boolean,
    onPrimary: () -> Unit,
    onCancel: (() -> Unit)?,
    destructive: Boolean = false,
    icon: @Composable () -> Unit,
) {
    PrivacySection(title) {
        Text(description, color = androidMuted, style = MaterialTheme.typography.bodySmall)
        // With no request of this type there is no status line; only the description and button
        // show.
        request?.let {
            Text("Статус: ${it.status.androidLabel()}", fontWeight = FontWeight.SemiBold)
            // The "not earlier than" line appears only when the server supplied an execution time.
            it.executeAfterEpochSeconds?.let { executionEpoch ->
                Text(
                    "Не ранее: ${formatPrivacyEpoch(executionEpoch)}",
                    color = androidMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Button(
            onClick = onPrimary,
            enabled = primaryEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            icon()
            Text(primaryLabel, modifier = Modifier.padding(start = 8.dp))
        }
        // A null onCancel means the request cannot be cancelled, so the button is left out rather
        // than shown disabled.
        onCancel?.let {
            OutlinedButton(
                onClick = it,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отменить запрос") }
        }
        // Only the deletion card passes true, adding a note that the server reports the real
        // status.
        if (destructive) {
            Text(
                "Это не мгновенное локальное действие: сервер покажет актуальный статус заявки.",
                color = androidDestructive,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Asks the user to type the confirmation word before account deletion is queued. The confirm
 * button stays disabled until the trimmed input equals that word, ignoring case.
 */
@Composable
private fun ConfirmAccountDeletionDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The typed text is kept only while the dialog is composed, so each opening of the dialog
    // starts with an empty field.
    val confirmation = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = confirmation.value.trim().equals("УДАЛИТЬ", ignoreCase = true),
            ) { Text("Поставить в очередь") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Удалить аккаунт?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("История и данные аккаунта будут удалены сервером после периода ожидания. Для подтверждения введите УДАЛИТЬ.")
                OutlinedTextField(
                    value = confirmation.value,
                    // Input is capped at the length of the confirmation word.
                    onValueChange = { confirmation.value = it.take(7) },
                    singleLine = true,
                    label = { Text("Подтверждение") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )
            }
        },
    )
}

/**
 * Formats epoch seconds in the device time zone, with month names from the default locale. If any
 * step throws, for example for an epoch outside Instant's range, runCatching turns the failure
 * into the fallback text instead of crashing the card.
 */
private fun formatPrivacyEpoch(epochSeconds: Long): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds))
}.getOrDefault("дата уточняется")
