/*
 * Builds the appearance and security settings screen as a scrolling list of cards. The preset list
 * comes from appearancePresetPresentations, driven by a single stored boolean. That boolean is
 * read from and written to the "conversation-appearance" preferences under "superchat-font", so
 * tapping the first or last preset card switches which one is marked selected. The app-lock card
 * is stateless: PIN setup goes through a local dialog before reaching onSetAppLockPin, and
 * biometric toggles go to onSetBiometricEnabled with a callback that can push back an error
 * message. An account card with sign-out closes the list.
 */
package app.superchat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Returns four presets in a fixed order, and callers depend on that order: first() and last() are
 * the two selectable ones, and the two middle entries are the only locked ones. Exactly one entry
 * is selected. With superchat = false the selected flags are true, false, false, false; with
 * superchat = true they are false, false, false, true.
 */
internal fun appearancePresetPresentations(superchat: Boolean = false) = listOf(
    AppearancePresetPresentation(
        title = "Базовый",
        description = "Светлое оформление с зелёным акцентом и системным шрифтом",
        selected = !superchat,
        locked = false,
    ),
    AppearancePresetPresentation(
        title = "Тёмный",
        description = "Облегчённая вечерняя система без тяжёлого чёрного массива",
        selected = false,
        locked = true,
    ),
    AppearancePresetPresentation(
        title = "Верни мне мой",
        description = "Альтернативное выразительное оформление",
        selected = false,
        locked = true,
    ),
    AppearancePresetPresentation(
        title = "Суперчат",
        description = "Фирменный шрифт Montserrat",
        selected = superchat,
        locked = false,
    ),
)

/**
 * Returns the same fixed label on every call, with no state involved.
 */
internal fun appearanceGlobalSoonLabel() = "Скоро"

/**
 * Holds only UI state (font choice, dialog visibility, last biometric error) and delegates all
 * app-lock changes to the caller. appLockConfigured and biometricEnabled are therefore shown as
 * passed in and change only when the caller recomposes with new values.
 */
@Composable
internal fun AppearanceSettingsScreen(
    accountName: String,
    accountRole: String,
    appLockConfigured: Boolean,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onSetAppLockPin: (String) -> Unit,
    onRemoveAppLock: () -> Unit,
    onSetBiometricEnabled: (Boolean, (String) -> Unit) -> Unit,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences object is looked up once when the screen enters composition,
    // not on every recomposition.
    val preferences = remember {
        context.getSharedPreferences("conversation-appearance", Context.MODE_PRIVATE)
    }
    // The stored value is read only on first composition. After that, the in-memory state is the
    // source of truth, and each card tap updates both the state and the stored value.
    var superchatFont by remember { mutableStateOf(preferences.getBoolean("superchat-font", false)) }
    // Recomputed on every recomposition from superchatFont, so the selected flags and the card
    // borders follow the latest tap.
    val presets = appearancePresetPresentations(superchatFont)
    // Keeps list order, so the two locked presets appear in the same sequence as in
    // appearancePresetPresentations.
    val locked = presets.filter { it.locked }
    var showPinDialog by remember { mutableStateOf(false) }
    // Null means no message is shown; a non-null value is rendered in the error colour under the
    // biometric switch.
    var biometricError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        containerColor = androidBackground,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsAppearanceSettingsScreenKt.`lambda$327203703`,
                navigationIcon = {
                    IconButton(
                        modifier = Modifier.size(48.dp),
                        onClick = onBack,
                    ) {
                        ComposableSingletonsAppearanceSettingsScreenKt.`lambda$213472279`()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidBackground),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "heading") {
                ComposableSingletonsAppearanceSettingsScreenKt.`lambda$-713043939`(this)
            }
            // Stable keys let the LazyColumn keep each card's identity across recompositions.
            item(key = "active") {
                // The first preset is the base one. Tapping it sets the state first, so the UI
                // updates at once, while apply() writes the preference without waiting for the
                // disk.
                ActivePresetCard(presets.first()) {
                    superchatFont = false
                    preferences.edit().putBoolean("superchat-font", false).apply()
                }
            }
            item(key = "app-lock") {
                // onSetPin only opens the dialog. The PIN reaches onSetAppLockPin later, and only
                // from the dialog's confirm button.
                AppLockSettingsCard(
                    configured = appLockConfigured,
                    biometricAvailable = biometricAvailable,
                    biometricEnabled = biometricEnabled,
                    biometricError = biometricError,
                    onSetPin = { showPinDialog = true },
                    onRemove = onRemoveAppLock,
                    onBiometricChanged = { enabled ->
                        biometricError = null
                        onSetBiometricEnabled(enabled) { message ->
                            biometricError = message
                        }
                    },
                )
            }
            item(key = "future-heading") {
                ComposableSingletonsAppearanceSettingsScreenKt.`lambda$-695033450`(this)
            }
            // Each locked preset is keyed by its title. Titles must stay distinct from each other
            // and from the fixed keys here, because LazyColumn throws on duplicate keys.
            for (preset in locked) {
                item(key = preset.title) {
                    LockedPresetCard(preset)
                }
            }
            item(key = "superchat") {
                // The last preset mirrors the first card but stores true, which moves the selected
                // flag to this card on the next recomposition.
                ActivePresetCard(presets.last()) {
                    superchatFont = true
                    preferences.edit().putBoolean("superchat-font", true).apply()
                }
            }
            item(key = "account") {
                AccountCard(accountName, accountRole, onSignOut)
            }
        }
    }
    // The dialog is placed outside the Scaffold and shown while the flag is set. Confirm passes
    // the PIN on and then closes the dialog; dismiss closes it without calling onSetAppLockPin.
    if (showPinDialog) {
        SetAppLockPinDialog(
            onDismiss = { showPinDialog = false },
            onConfirm = { pin ->
                onSetAppLockPin(pin)
                showPinDialog = false
            },
        )
    }
}

/**
 * Renders purely from its parameters. Every action goes back through the callbacks, and the
 * biometric row appears only once a PIN is configured.
 */
@Composable
private fun AppLockSettingsCard(
    configured: Boolean,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    biometricError: String?,
    onSetPin: () -> Unit,
    onRemove: () -> Unit,
    onBiometricChanged: (Boolean) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, contentDescription = null, tint = androidPrimary)
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("Защита приложения", style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (configured) "PIN включён" else "Закрывайте приложение локальным PIN",
                        color = androidMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // One button serves both states: with a PIN configured it removes the lock,
                // otherwise it starts PIN setup. Its label switches in step with that choice.
                TextButton(onClick = { if (configured) onRemove() else onSetPin() }) {
                    Text(if (configured) "Отключить" else "Задать PIN")
                }
            }
            if (configured) {
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Fingerprint, contentDescription = null, tint = androidPrimary)
                    Text("Палец или лицо", modifier = Modifier.weight(1f).padding(start = 12.dp))
                    // A controlled switch: it reports the requested value but stays at
                    // biometricEnabled until the caller passes a new value. It cannot be toggled
                    // when biometrics are unavailable.
                    Switch(
                        checked = biometricEnabled,
                        onCheckedChange = onBiometricChanged,
                        enabled = biometricAvailable,
                    )
                }
                // The explanation is shown only while the switch is disabled, so a disabled switch
                // is never left unexplained.
                if (!biometricAvailable) {
                    Text(
                        "Биометрия не настроена на устройстве. PIN продолжает работать.",
                        color = androidMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                biometricError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Both fields are remembered inside the dialog, so they start empty each time the dialog is opened
 * again.
 */
@Composable
private fun SetAppLockPinDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // A PIN of 4 to 6 digits that matches its confirmation.
    val valid = pin.length in 4..6 && pin == confirmation
    val autofillManager = LocalAutofillManager.current
    // Example: pin "1234" with confirmation "1234" enables confirm; "123" with "123" is too short,
    // and "1234" with "1235" does not match.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    cancelAppLockPinAutofill(autofillManager)
                    onConfirm(pin)
                },
                enabled = valid,
            ) {
                ComposableSingletonsAppearanceSettingsScreenKt.`lambda$-545397796`(this)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                ComposableSingletonsAppearanceSettingsScreenKt.`lambda$1907093786`(this)
            }
        },
        title = ComposableSingletonsAppearanceSettingsScreenKt.`lambda$-730434123`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Придумайте от 4 до 6 цифр. PIN хранится только на этом устройстве.",
                    color = androidMuted,
                )
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                    label = ComposableSingletonsAppearanceSettingsScreenKt.`lambda$-1072033852`,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = AppLockPinKeyboardOptions,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = confirmation,
                    onValueChange = { confirmation = it.filter(Char::isDigit).take(6) },
                    label = ComposableSingletonsAppearanceSettingsScreenKt.`lambda$1421031725`,
                    isError = confirmation.isNotEmpty() && confirmation != pin,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = AppLockPinKeyboardOptions,
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * The whole card is the tap target. Semantics merge its children, so accessibility services read
 * it as one selectable item with a state description.
 */
@Composable
private fun ActivePresetCard(
    preset: AppearancePresetPresentation,
    onSelect: () -> Unit,
) {
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            selected = preset.selected
            stateDescription = if (preset.selected) {
                "Выбрано. Текущая тема"
            } else {
                "Доступно для выбора"
            }
        },
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(
            width = if (preset.selected) 2.dp else 1.dp,
            color = if (preset.selected) androidPrimary else androidBorder,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ActivePresetPreview()
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(preset.title, color = androidInk, style = MaterialTheme.typography.titleMedium)
                    Text(
                        preset.description,
                        modifier = Modifier.padding(top = 3.dp),
                        color = androidMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The square is always drawn, so the layout does not shift. Only the check mark
                // inside depends on selection.
                Box(
                    modifier = Modifier.size(42.dp).background(androidPrimary, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (preset.selected) {
                        Icon(Icons.Outlined.Check, contentDescription = "Выбрано", tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed mock-up with no inputs, so both active cards show the same picture whatever their
 * preset is.
 */
@Composable
private fun ActivePresetPreview() {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().height(174.dp).background(androidFeed, RoundedCornerShape(18.dp)),
    ) {
        // A narrow dark rail of 64 dp down the left side of the mock-up.
        Column(
            modifier = Modifier.width(64.dp).fillMaxSize().background(Color(0xFF171B19)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(18.dp))
            // Index 0 is the large 20 dp primary-coloured dot; indices 1 and 2 are smaller 13 dp
            // translucent white dots.
            repeat(3) { index ->
                Box(
                    Modifier.size(if (index == 0) 20.dp else 13.dp).background(
                        if (index == 0) androidPrimary else Color.White.copy(alpha = 0.54f),
                        CircleShape,
                    ),
                )
            }
        }
        Column(
            Modifier.weight(1f).fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(30.dp).background(androidPaper, RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(8.dp))
                Box(Modifier.width(96.dp).height(8.dp).background(androidBorderStrong, RoundedCornerShape(4.dp)))
            }
            // The bars narrow from 86% to 68% to 58% of the width. The middle bar is aligned to
            // the end, so the bars alternate sides.
            Box(Modifier.fillMaxWidth(0.86f).height(42.dp).background(Color.White, RoundedCornerShape(14.dp)))
            Box(
                Modifier.fillMaxWidth(0.68f).height(34.dp).align(Alignment.End).background(
                    androidPrimarySoft,
                    RoundedCornerShape(14.dp),
                ),
            )
            Box(Modifier.fillMaxWidth(0.58f).height(26.dp).background(Color.White, RoundedCornerShape(12.dp)))
        }
    }
}

/**
 * Has no onClick, and its semantics mark it disabled and never selected, so a locked preset cannot
 * be chosen from here.
 */
@Composable
private fun LockedPresetCard(preset: AppearancePresetPresentation) {
    // Matches the exact title text. Any other title, including an edited one, falls back to the
    // light swatch colours.
    val dark = preset.title == "Тёмный"
    Card(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            selected = false
            disabled()
            stateDescription = "Недоступно"
        },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = androidPaper.copy(alpha = 0.72f)),
        border = BorderStroke(1.dp, androidBorder),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The swatch's background and its lower bar both switch between dark and light colours
            // using the same flag.
            Box(
                modifier = Modifier.size(82.dp, 74.dp)
                    .background(Color(if (dark) 0xFF34453E else 0xFFF0EBDD), RoundedCornerShape(15.dp)),
            ) {
                Box(
                    Modifier.align(Alignment.TopStart).padding(9.dp).size(46.dp, 9.dp).background(
                        if (dark) Color.White.copy(alpha = 0.26f) else androidPrimarySoft,
                        RoundedCornerShape(5.dp),
                    ),
                )
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(9.dp).size(50.dp, 22.dp).background(
                        Color(if (dark) 0xFF61756B else 0xFFF0CFC5),
                        RoundedCornerShape(9.dp),
                    ),
                )
            }
            Column(Modifier.weight(1f)) {
                Text(preset.title, color = androidInk, style = MaterialTheme.typography.titleSmall)
                // Limited to two lines with an ellipsis, so longer descriptions keep all locked
                // cards the same height.
                Text(
                    preset.description,
                    modifier = Modifier.padding(top = 2.dp),
                    color = androidMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Outlined.Lock, contentDescription = null, tint = androidMeta)
        }
    }
}

/**
 * Shows initials from initialsFor(accountName), the name and role, and a sign-out button that
 * calls onSignOut directly.
 */
@Composable
private fun AccountCard(accountName: String, accountRole: String, onSignOut: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, androidBorder),
    ) {
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(42.dp).background(androidPrimarySoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initialsFor(accountName),
                    color = androidPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(accountName, style = MaterialTheme.typography.titleSmall)
                Text(accountRole, color = androidMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The minimum height of 48 dp keeps the touch target large even though the text itself
            // is small.
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                ComposableSingletonsAppearanceSettingsScreenKt.`lambda$672487633`(this)
            }
        }
    }
}
