/*
 * Builds the signed-in home in Compose. RoomListScreen keeps the chosen section, the
 * new-conversation flag and the contacts query in saveable state, then shows either one
 * full-screen overlay or a scaffold whose body depends on the section. ChatsSection filters
 * state.rooms locally by chip and title text. It can also ask the view model for a message search
 * and shows the hits only once the view model's search version passes the one recorded at the
 * click. The chats search can hand its text to the contacts section through the shared query.
 * Every piece reads one SuperchatState snapshot and sends actions to SuperchatViewModel, mostly
 * through small reference objects built from it.
 */
package app.superchat

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind

/**
 * The home: the sections of HomeSection behind a bottom bar (chats, contacts, calls, settings).
 * The device registry, the phone recovery of tenant admins and a new conversation open over it;
 * the settings section leads to the appearance and privacy routes.
 */
@Composable
internal fun RoomListScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
    onOpenRoute: (SuperchatRoute) -> Unit,
) {
    // These are declared before the early returns below, so their saved values keep their slots
    // and survive while an overlay covers the home; rememberSaveable also restores them after the
    // activity is recreated.
    var section by rememberSaveable { mutableStateOf(HomeSection.Chats) }
    var newConversationOpen by rememberSaveable { mutableStateOf(false) }
    var contactsQuery by rememberSaveable { mutableStateOf("") }
    // Overlays are checked in a fixed priority: the device registry wins over phone recovery,
    // which wins over a new conversation. Each one returns early, so the scaffold and its sections
    // are not composed at all while it is open.
    if (state.deviceRegistryOpen) {
        DeviceRegistryScreen(viewModel, state)
        return
    }
    if (state.phoneRecoveryOpen) {
        PhoneRecoveryScreen(viewModel, state)
        return
    }
    // Closing the new conversation only clears the local flag, so the home comes back with the
    // same section and contacts query.
    if (newConversationOpen) {
        NewConversationScreen(viewModel, state, onClose = { newConversationOpen = false })
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { BrandWordmark() },
                actions = {
                    if (section == HomeSection.Chats) {
                        // The new conversation action exists only on the chats section; the
                        // contacts section reaches the same screen through onFindPerson.
                        IconButton(onClick = { newConversationOpen = true }, content = newConversationIcon)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidBackground),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = androidBackground) {
                // There is one bar item per HomeSection entry, in declaration order; selecting one
                // only changes the saved section.
                HomeSection.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = section == entry,
                        onClick = { section = entry },
                        icon = { Icon(entry.icon, contentDescription = null) },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
        containerColor = androidBackground,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Leaving a branch drops its composition, so values saved inside a section, such as
            // the chats query and chip, start fresh when the user comes back to it.
            when (section) {
                // Find in contacts copies the chats query into contactsQuery before switching, so
                // the contacts section opens already filtered by that text.
                HomeSection.Chats -> ChatsSection(
                    viewModel,
                    state,
                    requestPermission,
                    onFindInContacts = { query ->
                        contactsQuery = query
                        section = HomeSection.Contacts
                    },
                )
                // The contacts query is held here rather than inside ContactsSection, which is
                // what lets the chats section hand text to it.
                HomeSection.Contacts -> ContactsSection(
                    viewModel,
                    state,
                    requestPermission,
                    query = contactsQuery,
                    onQueryChange = { contactsQuery = it },
                    onFindPerson = { newConversationOpen = true },
                )
                HomeSection.Calls -> CallsSection(viewModel, state)
                // Only settings receives onOpenRoute, the way to the appearance and privacy routes
                // that the caller owns.
                HomeSection.Settings -> SettingsSection(viewModel, state, onOpenRoute)
            }
        }
    }
}

/**
 * The rooms with their filters and a search over titles; the same query can search the messages
 * of standard rooms or the contacts. Pulling the list down reloads the rooms.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatsSection(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
    onFindInContacts: (String) -> Unit,
) {
    // The chip is saved by its enum name, a String that rememberSaveable can store without a
    // custom saver, and it is turned back into the enum on every composition.
    val filterNameDelegate = rememberSaveable { mutableStateOf(RoomListFilter.All.name) }
    val filter = RoomListFilter.valueOf(filterNameDelegate.value)
    val filters = RoomListFilter.entries
    var query by rememberSaveable { mutableStateOf("") }
    // The search version the shown results must exceed; null while no message search was asked.
    var searchedVersion by rememberSaveable { mutableStateOf<Int?>(null) }
    // A room must pass both tests: the chip's rule, then the trimmed query as a case-insensitive
    // substring of the title. A blank query trims to an empty string, which every title contains,
    // so only the chip filters. With query " ann " and the Groups chip, a group titled Joanna
    // passes, while a direct chat titled Ann does not.
    val rooms = state.rooms.filter { room ->
        when (filter) {
            RoomListFilter.All -> true
            // Unread here means an unread mention of the signed-in user, the same test that draws
            // the @ mark in ChatRoomRow.
            RoomListFilter.Unread -> room.hasUnreadMentionFor(state.signedInUserId)
            RoomListFilter.Groups -> room.kind == RoomKind.Group
        } && room.title.contains(query.trim(), ignoreCase = true)
    }
    // The callback is remembered per view model, so rows get a stable callback across
    // recompositions; onOpenRoom adapts it from a room to its id.
    val onOpen = remember(viewModel) { OpenRoomRef(viewModel) }
    val onOpenRoom: (RoomDto) -> Unit = remember(onOpen) { { room -> onOpen(room.id) } }
    val onSearchMessages = remember(viewModel) { SearchStandardMessagesRef(viewModel) }
    // Hits show only after the view model reports a search version newer than the one captured at
    // the click. For example, the click records version 4 while results from an earlier search
    // still sit in state; they stay hidden until messageSearchVersion becomes 5. A null
    // searchedVersion, set on every keystroke, hides hits altogether.
    val hits = state.messageSearchResults.takeIf { searchedVersion?.let { state.messageSearchVersion > it } == true }
    // isRefreshing is always passed as false, so the box never holds its indicator in the
    // refreshing state; each pull just calls a RefreshRoomsRef built from the view model.
    PullToRefreshBox(
        isRefreshing = false,
        onRefresh = RefreshRoomsRef(viewModel),
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize()) {
            // The permission card is always the first item, and it composes to nothing while its
            // surface is Hidden.
            item { NotificationPermissionCard(viewModel, requestPermission) }
            // Adds an error item only when state.errorMessage is set.
            homeError(viewModel, state)
            item {
                // Typing also clears searchedVersion, so hits from an older query never appear
                // beside new text.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        searchedVersion = null
                    },
                    label = searchLabelText,
                    leadingIcon = searchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // The two search actions appear only for a non-blank query, and both always pass the
            // query trimmed.
            if (query.isNotBlank()) {
                item {
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        // The order matters here: the current version is captured before the
                        // search is started, so only a result set published after this click
                        // counts as newer.
                        TextButton(
                            onClick = {
                                searchedVersion = state.messageSearchVersion
                                onSearchMessages(query.trim())
                            },
                            content = inMessagesButtonText,
                        )
                        // Nothing is searched here; RoomListScreen switches to the contacts
                        // section with this text.
                        TextButton(onClick = { onFindInContacts(query.trim()) }, content = findInContactsButtonText)
                    }
                }
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips are keyed by filter name, and each chip receives the saved filter
                    // state together with the filter currently in force.
                    items(
                        count = filters.size,
                        key = ChatsHomeFilterKey({ (it as RoomListFilter).name }, filters),
                        contentType = ChatsHomeFilterContentType(ChatsHomeFilterNullContentType, filters),
                    ) { index -> ChatsHomeFilterItem(filters, filter, filterNameDelegate)(this, index) }
                }
            }
            // Null hits mean no message search is showing, so this block is skipped; an empty list
            // means a search finished with nothing, and a single notice is shown instead.
            if (hits != null) {
                if (hits.isEmpty()) {
                    item { Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { noMessagesFoundText(this@item) } }
                }
                // Hits are keyed by index only; tapping one opens its room by id through the same
                // onOpen that room rows use.
                items(hits.size) { index ->
                    val hit = hits[index]
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(hit.roomId) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(hit.roomTitle, fontWeight = FontWeight.SemiBold)
                        // Author and text are joined into one string and cut to two lines with an
                        // ellipsis.
                        Text(
                            "${hit.authorName}: ${hit.text}",
                            color = androidMuted,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The empty notice follows the filtered list, so it also appears when rooms exist but
            // none matches the chip or query, even below message hits.
            if (rooms.isEmpty()) {
                item { Text("Чатов пока нет", modifier = Modifier.padding(20.dp), color = androidMuted) }
            }
            // Room rows are keyed by room id, so each row keeps its identity when the list order
            // changes after a refresh.
            items(
                count = rooms.size,
                key = RoomItemKey({ it.id }, rooms),
                contentType = RoomItemContentType(RoomNoContentType, rooms),
            ) { index -> ChatsHomeRoomItem(rooms, state, onOpenRoom)(this, index) }
        }
    }
}

/**
 * The last failure of the home, with a button that hides it.
 */
internal fun LazyListScope.homeError(viewModel: SuperchatViewModel, state: SuperchatState) {
    // Adds no item when there is no error, so callers can call it without checking first.
    state.errorMessage?.let { message ->
        item { HomeErrorRow(viewModel, message) }
    }
}

/**
 * One error row with a close button; the lazy list wraps it as an item, while SettingsSection
 * places it directly in its column.
 */
@Composable
private fun HomeErrorRow(viewModel: SuperchatViewModel, message: String) {
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the message all the width left after the button, so long text wraps
        // instead of pushing the button off the row.
        Text(message, modifier = Modifier.weight(1f), color = androidError)
        TextButton(onClick = ClearErrorRef(viewModel), content = closeButtonText)
    }
}

/**
 * A screen opened over the home: a title with a back button and a list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomePanel(
    title: String,
    onBack: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The caller's content lambda becomes the LazyColumn body directly, with 16 dp padding and 10
    // dp between items, so every panel built on it shares that spacing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back button only calls onBack; closing the panel is up to the
                        // caller.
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
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * Asks for the notification permission once, after the user chooses to (Android 13 and later).
 */
@Composable
private fun NotificationPermissionCard(
    viewModel: SuperchatViewModel,
    requestPermission: (String, (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // The permission is read from the context on every composition rather than stored, so a grant
    // made in system settings is seen the next time the card composes.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    // Keyed by granted, so a change in the permission builds a new flow from the view model. Until
    // that flow emits, the card starts as Hidden and draws nothing.
    val surface by remember(granted) { viewModel.notificationPermissionSurface(granted) }
        .collectAsState(AndroidNotificationPermissionSurface.Hidden)
    if (surface == AndroidNotificationPermissionSurface.Hidden) return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = androidPaper,
    ) {
        Column(Modifier.padding(14.dp)) {
            // Disclosure gets the invitation text; any other visible surface gets the text that
            // points to Android settings.
            Text(
                if (surface == AndroidNotificationPermissionSurface.Disclosure) {
                    "Включите уведомления, чтобы не пропускать сообщения и звонки."
                } else {
                    "Уведомления выключены. Их можно включить в настройках Android."
                },
            )
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                // Dismissal is offered on every visible surface.
                TextButton(onClick = viewModel::dismissNotificationPermission) { Text("Не сейчас") }
                // The enable button appears only when shouldLaunchNotificationPermissionRequest
                // allows it for this surface with explicitUserAction set to true, so the system
                // prompt comes only from a tap.
                if (shouldLaunchNotificationPermissionRequest(surface, explicitUserAction = true)) {
                    // The request is marked before the system prompt is launched. The result
                    // callback is empty because the grant is picked up by the permission check on
                    // a later composition.
                    TextButton(
                        onClick = {
                            viewModel.markNotificationPermissionRequested()
                            requestPermission(Manifest.permission.POST_NOTIFICATIONS) {}
                        },
                    ) { Text("Включить") }
                }
            }
        }
    }
}

/**
 * The account, the appearance and privacy routes, the device registry and, for tenant admins,
 * the admission invite and the phone recovery.
 */
@Composable
private fun SettingsSection(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    onOpenRoute: (SuperchatRoute) -> Unit,
) {
    // The whole column scrolls, so the admin extras at the bottom stay reachable on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        state.errorMessage?.let { HomeErrorRow(viewModel, it) }
        // A missing signed-in name is shown as empty text rather than being hidden.
        Text(
            state.signedInName.orEmpty(),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        // Appearance and privacy are routes owned by HomeScreen. Devices and phone recovery
        // instead go through the view model, and RoomListScreen shows those screens when
        // state.deviceRegistryOpen or state.phoneRecoveryOpen is set.
        TextButton(onClick = { onOpenRoute(SuperchatRoute.Appearance) }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text("Оформление и защита")
        }
        TextButton(onClick = { onOpenRoute(SuperchatRoute.Privacy) }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text("Приватность")
        }
        TextButton(onClick = OpenDevicesRef(viewModel), modifier = Modifier.padding(horizontal = 8.dp)) {
            Text("Устройства")
        }
        // Both admin extras depend only on state.tenantAdmin as read at this composition.
        if (state.tenantAdmin) {
            TextButton(onClick = viewModel::openPhoneRecovery, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("Восстановление номера")
            }
            AdmissionInviteCard(viewModel, state)
        }
    }
}

/**
 * One room of the list: its initials, its title and a mark for an unread mention of the
 * signed-in user.
 */
@Composable
internal fun ChatRoomRow(
    room: RoomDto,
    signedInUserId: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When enabled is false the click is turned off, but the row is drawn the same way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 42 dp circle holds the initials that initialsFor derives from the title.
        Surface(shape = CircleShape, color = androidPrimarySoft, modifier = Modifier.size(42.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Text(initialsFor(room.title), color = androidPrimary, fontWeight = FontWeight.SemiBold)
            }
        }
        Column(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
        ) {
            Text(room.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // Any kind other than Group is labelled as a personal chat.
            Text(
                if (room.kind == RoomKind.Group) "Группа" else "Личный чат",
                color = androidMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Uses the same test as the Unread chip, so every row shown under that chip carries the
        // mark.
        if (room.hasUnreadMentionFor(signedInUserId)) {
            Surface(shape = CircleShape, color = androidPrimary) {
                Text("@", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = androidBackground)
            }
        }
    }
}

/**
 * The heading of a group in the contacts section with the number of entries under it.
 */
@Composable
internal fun ContactSectionTitle(title: String, count: Int) {
    Row(
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = androidMeta)
        // The count sits 6 dp after the title in a lighter colour.
        Text(count.toString(), modifier = Modifier.padding(start = 6.dp), style = MaterialTheme.typography.titleSmall, color = androidMuted)
    }
}
