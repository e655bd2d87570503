/*
 * Routes the whole UI from two view model flows: startupState picks the top-level screen, and
 * state feeds whatever screen is shown. Only in the Ready state does the home appear, with the
 * trusted-device dialog and the incoming call overlay composed after it. For sign-in, an activity
 * launcher goes to the view model and the returned intent comes back to it. Unlock and biometric
 * settings run the system prompt with a cipher the view model prepares, then hand the
 * authenticated cipher back for checking. HomeScreen keeps the current route saved and preserves
 * the room list's saved state while a settings route covers it.
 */
package app.superchat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The root of the app's screens: the startup state decides between progress, a startup action
 * (update, maintenance, offline, failure), the sign-in, the app lock and the home.
 */
@Composable
internal fun SuperchatApp(
    viewModel: SuperchatViewModel,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
) {
    // Both flows are collected once here and passed down, so child screens read plain values.
    val startup by viewModel.startupState.collectAsState()
    val state by viewModel.state.collectAsState()
    // Binding to current gives a smart cast, so the states that carry data can read their fields.
    when (val current = startup) {
        AndroidStartupState.RestoringSession -> StartupProgressScreen("Восстанавливаем вход…")
        AndroidStartupState.InitialSync -> StartupProgressScreen("Загружаем чаты…")
        // Sign-in gets the shared state for its loading flag and its error text.
        AndroidStartupState.OpeningSignIn -> SignInScreen(viewModel, state)
        is AndroidStartupState.LocalUnlockRequired -> AppUnlock(viewModel, current.biometricEnabled)
        AndroidStartupState.Ready -> {
            HomeScreen(viewModel, state, requestPermission)
            // Collected only while Ready, so approval requests have no UI before the home is
            // reachable.
            val approval by viewModel.trustedDeviceApproval.collectAsState()
            // onDismissRequest does nothing, so back presses and outside taps leave the dialog
            // open until the user approves or denies.
            if (approval != null) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("Подтверждение входа") },
                    text = { Text("Кто-то входит в вашу учётную запись на другом устройстве. Это вы?") },
                    confirmButton = { TextButton(onClick = viewModel::approveTrustedDevice) { Text("Подтвердить") } },
                    dismissButton = { TextButton(onClick = viewModel::denyTrustedDevice) { Text("Отклонить") } },
                )
            }
            // Composed whenever state.incomingCall is set; answering with video, answering without
            // video and declining each go to their own view model call.
            state.incomingCall?.let { invitation ->
                IncomingCallOverlay(
                    invitation = invitation,
                    onAnswer = viewModel::answerIncomingCall,
                    onAnswerWithoutVideo = viewModel::answerIncomingCallWithoutVideo,
                    onDecline = viewModel::declineIncomingCall,
                )
            }
        }
        is AndroidStartupState.UpdateRequired -> StartupActionScreen(
            title = "Нужно обновить приложение",
            message = "Эта версия больше не поддерживается. Установите версию ${current.minimumVersion} или новее.",
            actionLabel = "Проверить снова",
            onAction = RetryStartupRef(viewModel),
        )
        is AndroidStartupState.Maintenance -> StartupActionScreen(
            title = "Идут технические работы",
            message = current.retryAfterEpochSeconds
                ?.let { "Сервис снова будет доступен примерно в ${maintenanceTime(it)}." }
                ?: "Сервис временно недоступен. Попробуйте позже.",
            actionLabel = "Повторить",
            onAction = RetryStartupSecondRef(viewModel),
        )
        is AndroidStartupState.Offline -> StartupActionScreen(
            title = "Нет соединения",
            message = current.message,
            actionLabel = "Повторить",
            onAction = RetryStartupRef(viewModel),
        )
        is AndroidStartupState.RetryableFailure -> StartupActionScreen(
            title = "Не удалось открыть superchat",
            message = current.message,
            actionLabel = "Повторить",
            onAction = RetryStartupSecondRef(viewModel),
        )
    }
}

/**
 * Formats only hours and minutes in the device time zone. For example, 3600 seconds gives 01:00
 * under UTC and 04:00 under UTC+3. The date is never shown, so a time on a later day reads the
 * same.
 */
private fun maintenanceTime(epochSeconds: Long): String =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(epochSeconds))

/**
 * Sign-in through the organisation's identity provider, which opens in AndroidOidcWebViewActivity
 * and returns its result to the view model; the name-only sign-in stays beside it.
 */
@Composable
private fun SignInScreen(viewModel: SuperchatViewModel, state: SuperchatState) {
    // The launcher survives recompositions. The result's data intent goes to completeAuthorization
    // whatever the result code, and it is null when the activity returns none.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.completeAuthorization(result.data)
    }
    var name by rememberSaveable { mutableStateOf("") }
    Surface(modifier = Modifier.fillMaxSize(), color = androidBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .safeDrawingPadding()
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandWordmark(style = MaterialTheme.typography.headlineMedium)
            Text(
                "Войдите через учётную запись организации",
                modifier = Modifier.padding(top = 12.dp),
                color = androidMuted,
                textAlign = TextAlign.Center,
            )
            // Both sign-in buttons are disabled while state.loading is set; this one hands the
            // launcher, wrapped in LaunchIntentRef, to beginSignIn.
            Button(
                onClick = { viewModel.beginSignIn(LaunchIntentRef(launcher)) },
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(top = 22.dp),
            ) {
                Text("Войти")
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Имя") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp),
            )
            // The name is sent as typed, without trimming; a new SignInReference is built from the
            // view model on each tap.
            OutlinedButton(
                onClick = { SignInReference(viewModel)(name) },
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(top = 10.dp),
            ) {
                Text("Войти по имени")
            }
            // The shared error text appears under the buttons.
            state.errorMessage?.let {
                Text(it, modifier = Modifier.padding(top = 16.dp), color = androidError, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Connects the lock screen to the view model. Biometric unlock takes three steps: the view model
 * supplies a cipher, the system prompt authenticates it, and completeBiometricUnlock must accept
 * the returned cipher before unlockApp is called.
 */
@Composable
private fun AppUnlock(viewModel: SuperchatViewModel, biometricEnabled: Boolean) {
    // The prompt needs a FragmentActivity; if the context is not one, the cast yields null and
    // only PIN unlock is offered.
    val activity = LocalContext.current as? FragmentActivity
    AppUnlockScreen(
        biometricEnabled = biometricEnabled,
        onVerifyPin = viewModel::verifyAppLockPin,
        onBiometric = if (biometricEnabled && activity != null) {
            { onUnavailable ->
                activity.requestBiometricUnlock(
                    cipher = viewModel.beginBiometricUnlock(),
                    onSuccess = { cipher ->
                        if (viewModel.completeBiometricUnlock(cipher)) {
                            viewModel.unlockApp()
                        } else {
                            // A rejected cipher is reported through the same onUnavailable
                            // callback the prompt uses for its own failures, with a message
                            // pointing to the PIN.
                            onUnavailable("Не удалось подтвердить биометрию. Используйте PIN.")
                        }
                    },
                    onUnavailable = onUnavailable,
                )
            }
        } else {
            null
        },
        onUnlocked = viewModel::unlockApp,
    )
}

/**
 * The home: the room list with its sections, and the settings routes opened from it.
 */
@Composable
private fun HomeScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
) {
    // The route is saved, so a settings screen reopens after the activity is recreated; both
    // settings screens set the route back to Chats on back.
    var route by rememberSaveable { mutableStateOf(SuperchatRoute.Chats) }
    // Keeps the home's section while a settings route covers it, so back returns to it.
    val saveableStates = rememberSaveableStateHolder()
    when (route) {
        // An open room replaces the list entirely and sits outside the saveable state provider.
        SuperchatRoute.Chats -> if (state.selectedRoom != null) {
            ChatScreen(viewModel, state, requestPermission)
        } else {
            // The provider is keyed by the Chats route. While Appearance or Privacy is shown, it
            // leaves composition, but the holder keeps the list's saved values under that key
            // until the list returns.
            saveableStates.SaveableStateProvider(SuperchatRoute.Chats) {
                RoomListScreen(viewModel, state, requestPermission, onOpenRoute = { route = it })
            }
        }
        SuperchatRoute.Appearance -> {
            // Without a FragmentActivity, biometrics are reported as unavailable and turning them
            // on does nothing.
            val activity = LocalContext.current as? FragmentActivity
            val lock by viewModel.appLockSnapshot.collectAsState()
            AppearanceSettingsScreen(
                accountName = state.signedInName.orEmpty(),
                accountRole = if (state.tenantAdmin) "Администратор" else "Участник",
                appLockConfigured = lock.configured,
                biometricAvailable = activity != null && biometricAvailable(activity),
                biometricEnabled = lock.biometricEnabled,
                onSetAppLockPin = viewModel::setAppLockPin,
                onRemoveAppLock = viewModel::removeAppLock,
                onSetBiometricEnabled = { enabled, onError ->
                    if (!enabled) {
                        // Turning biometrics off needs no prompt.
                        viewModel.disableBiometricUnlock()
                    } else if (activity != null) {
                        // Turning biometrics on needs a successful prompt over an enrollment
                        // cipher, and completeBiometricEnrollment must then accept the returned
                        // cipher; a refusal is reported through onError.
                        activity.requestBiometricUnlock(
                            cipher = viewModel.beginBiometricEnrollment(),
                            onSuccess = { cipher ->
                                if (!viewModel.completeBiometricEnrollment(cipher)) {
                                    onError("Не удалось включить биометрию. Используйте PIN.")
                                }
                            },
                            onUnavailable = onError,
                        )
                    }
                },
                onBack = { route = SuperchatRoute.Chats },
                onSignOut = viewModel::signOut,
            )
        }
        SuperchatRoute.Privacy -> {
            val privacy by viewModel.privacyCenter.collectAsState()
            // Keyed by the view model, so a refresh runs each time the Privacy route enters
            // composition and not again on recomposition.
            LaunchedEffect(viewModel) { viewModel.refreshPrivacyCenter() }
            PrivacyCenterScreen(
                state = privacy,
                onBack = { route = SuperchatRoute.Chats },
                onRefresh = viewModel::refreshPrivacyCenter,
                onSetPhoneDiscoverable = SetPhoneDiscoverableRef(viewModel),
                onUnblock = viewModel::unblockPrivacyUser,
                onCreateExport = viewModel::createDataExportRequest,
                onDownloadExport = viewModel::downloadPrivacyExport,
                onCreateDeletion = CreateAccountDeletionRequestRef(viewModel),
                onCancelRequest = CancelPrivacyRequestRef(viewModel),
                onClearError = ClearPrivacyCenterErrorRef(viewModel),
            )
        }
    }
}
