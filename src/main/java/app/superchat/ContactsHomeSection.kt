/*
 * Renders the contacts screen as one lazy list built from SuperchatState, and routes every action
 * to SuperchatViewModel through small callback objects. On each composition the typed query
 * filters the address book by name or number. The matches are then split into registered and
 * unregistered contacts, which feed separate keyed sections. A manual lookup result, discovery
 * errors, the disclosure card and the refresh controls each appear only when their state fields
 * call for them. The invite dialog is local state of this section: tapping an unregistered contact
 * opens it, and confirming closes it before the share is launched.
 */
package app.superchat

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The contacts section: the address book checked against the server (after the contacts
 * permission and the disclosure), its manual and automatic refresh, a lookup of one typed number,
 * writing to a contact found in superchat and inviting the others.
 */
@Composable
internal fun ContactsSection(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onFindPerson: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the view model, so this runs when the section enters composition and again only if
    // the view model changes; refreshAddressBookIfDue decides whether a refresh actually happens.
    LaunchedEffect(viewModel) { viewModel.refreshAddressBookIfDue() }
    // Plain remember rather than saveable, so an open invite dialog does not survive activity
    // recreation.
    var inviteContact by remember { mutableStateOf<AddressBookContact?>(null) }
    // Remembered per view model, so every recomposition passes the same callback object to the
    // rows.
    val onWrite = remember(viewModel) { WriteToDiscoveredContactRef(viewModel) }
    // Needs no key because it only captures the local inviteContact state holder, which stays the
    // same across recompositions.
    val onInvite: (AddressBookContact) -> Unit = remember { { contact -> inviteContact = contact } }
    val onLookup = remember(viewModel) { LookupPhoneNumberRef(viewModel) }
    // Trimmed once and used for both the filter and the number check, so leading or trailing
    // spaces affect neither.
    val term = query.trim()
    // The name is matched without regard to case, while the phone number needs a plain substring
    // match.
    val shown = state.addressBookContacts.filter { contact ->
        contact.localDisplayName.contains(term, ignoreCase = true) || contact.phoneNumber.contains(term)
    }
    // Both lists keep the address book order, and each shown contact lands in exactly one of them,
    // depending on registered.
    val discovered = shown.filter(AddressBookContact::registered)
    val others = shown.filterNot(AddressBookContact::registered)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Called before any item of this section, so whatever it contributes sits at the top of
        // the list.
        homeError(viewModel, state)
        item {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                label = nameOrNumberText,
                leadingIcon = searchIconTwo,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            Row {
                // The find button appears only when the trimmed text normalizes to a phone number,
                // and it is disabled while a lookup is running.
                if (RussianPhoneNumberNormalizer.normalize(term) != null) {
                    Button(onClick = { onLookup(term) }, enabled = !state.manualPhoneLookupLoading, content = findButtonText)
                }
                TextButton(onClick = onFindPerson, content = findPersonButtonText)
            }
        }
        // While a lookup runs, the previous result is hidden behind the loading row; after it
        // finishes, a non-null result gets a title, one row and a close button.
        if (state.manualPhoneLookupLoading) {
            item(content = checkingNumberLoadingRow)
        } else {
            state.manualPhoneLookupResult?.let { exact ->
                item(content = phoneNumberSectionTitle)
                item {
                    if (exact.registered) {
                        // The single result is wrapped in a one-element list and drawn at index 0,
                        // so it uses the same row builders as the sections below, chosen by
                        // whether the number is registered.
                        ContactsHomeDiscoveredItem(listOf(exact), state, onWrite)(this, 0)
                    } else {
                        ContactsHomeInviteItem(listOf(exact), onInvite)(this, 0)
                    }
                }
                item { TextButton(onClick = ClearManualPhoneLookupRef(viewModel), content = closeButtonText) }
            }
        }
        // A discovery error stays on screen until it is closed here, which clears it through the
        // view model.
        state.contactDiscoveryErrorMessage?.let { message ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, modifier = Modifier.weight(1f), color = androidError)
                    TextButton(onClick = ClearContactDiscoveryErrorRef(viewModel), content = closeButtonText)
                }
            }
        }
        // The disclosure takes priority; otherwise the show-contacts button appears only when no
        // contacts are loaded and no read is running.
        if (state.contactDiscoveryDisclosureOpen) {
            item { ContactDiscoveryDisclosure(viewModel) }
        } else if (state.addressBookContacts.isEmpty() && !state.contactDiscoveryLoading) {
            item {
                OutlinedButton(
                    onClick = { requestPermission(Manifest.permission.READ_CONTACTS) { RefreshAddressBookRef(viewModel)() } },
                    content = showContactsButtonText,
                )
            }
        }
        if (state.contactDiscoveryLoading) {
            item(content = readingPhoneBookLoadingRow)
        }
        // The daily switch and the manual refresh appear only once contacts exist, and refresh is
        // disabled during a read, so two reads are not started from here.
        if (state.addressBookContacts.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Проверять раз в день", modifier = Modifier.weight(1f))
                    Switch(
                        checked = state.contactDiscoveryAutomaticEnabled,
                        onCheckedChange = SetContactDiscoveryAutomaticRef(viewModel),
                    )
                    TextButton(
                        onClick = RefreshAddressBookRef(viewModel),
                        enabled = !state.contactDiscoveryLoading,
                        content = refreshButtonText,
                    )
                }
            }
        }
        if (discovered.isNotEmpty()) {
            item { ContactSectionTitle("В superchat", discovered.size) }
            // Keys come from each contact's phone number, so rows keep their identity when the
            // filter changes. LazyColumn requires these keys to be unique within the list.
            items(
                count = discovered.size,
                key = ContactsHomeDiscoveredKey({ (it as AddressBookContact).phoneNumber }, discovered),
                contentType = ContactsHomeDiscoveredContentType(ContactsHomeDiscoveredNullContentType, discovered),
            ) { index -> ContactsHomeDiscoveredItem(discovered, state, onWrite)(this, index) }
        }
        if (others.isNotEmpty()) {
            item { ContactSectionTitle("Пригласить", others.size) }
            // The hint is added once, above the invite rows, when at least one of them has
            // registration state TemporarilyUnavailable.
            if (others.any { it.registrationState == ContactRegistrationState.TemporarilyUnavailable }) {
                item(content = checkingUserHintText)
            }
            items(
                count = others.size,
                key = ContactsHomeInviteKey({ (it as AddressBookContact).phoneNumber }, others),
                contentType = ContactsHomeInviteContentType(ContactsHomeOtherNullContentType, others),
            ) { index -> ContactsHomeInviteItem(others, onInvite)(this, index) }
        }
    }
    // Drawn outside the LazyColumn so the dialog does not scroll with it; dismiss, cancel and
    // confirm all clear inviteContact, and confirm clears it before launching the invitation.
    inviteContact?.let { contact ->
        AlertDialog(
            onDismissRequest = { inviteContact = null },
            confirmButton = {
                Button(
                    onClick = {
                        inviteContact = null
                        launchContactInvitation(context, contact)
                    },
                    content = shareInviteButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { inviteContact = null }, content = cancelButtonText) },
            title = { Text("Пригласить ${contact.localDisplayName}") },
            text = infoMessageText,
        )
    }
}

/**
 * What the address-book check sends, asked once before the first check; the user may also let
 * it run by itself once a day.
 */
@Composable
private fun ContactDiscoveryDisclosure(viewModel: SuperchatViewModel) {
    // Saveable and on by default, so the choice survives recreation; it is read only when
    // Продолжить passes it to acceptContactDiscoveryDisclosure.
    var automatic by rememberSaveable { mutableStateOf(true) }
    Surface(shape = RoundedCornerShape(14.dp), color = androidPaper) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "superchat сверит номера из телефонной книги с аккаунтами. Номера отправляются на сервер " +
                    "только для этой проверки, имена контактов остаются на устройстве.",
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Проверять раз в день", modifier = Modifier.weight(1f))
                Switch(checked = automatic, onCheckedChange = { automatic = it })
            }
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                // Cancel closes the card without accepting, so no check is started from this card.
                TextButton(onClick = viewModel::closeContactDiscoveryDisclosure, content = cancelButtonText)
                Button(onClick = { viewModel.acceptContactDiscoveryDisclosure(automatic) }) { Text("Продолжить") }
            }
        }
    }
}
