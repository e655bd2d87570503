/*
 * Builds the room details bottom sheet and the rows, tiles and labels it lays out. RoomInfoSheet
 * reads media, links and the disappearing policy from view model flows, and asks the view model to
 * load all three whenever the room changes. Per-room UI state (tab, manage mode, dialog targets)
 * lives in remember keyed by room.id. List content is drawn through item-content helper objects.
 * The rename, block, report and gallery dialogs are drawn next to the sheet and open whenever
 * their nullable target or flag is set. Every change is handed to the view model and none is
 * applied here.
 */
package app.superchat

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.DisappearingMessageLifetime
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.RoomMediaFilter

/** One person of the room: avatar, name and role. */
@Composable
internal fun EditorialMemberRow(member: MemberDto, visualAvatarBytes: Map<String, ByteArray>) {
    // Avatar bytes are looked up by userId; a missing entry passes null to EditorialAvatar along
    // with the name and size 40.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        EditorialAvatar(EditorialAvatarIdentity(member.userId, member.displayName), visualAvatarBytes[member.userId], 40)
        Column(Modifier.padding(horizontal = 12.dp)) {
            Text(member.displayName, color = androidInk, fontWeight = FontWeight.SemiBold)
            // Any role other than Owner is labeled as a participant.
            Text(
                if (member.role == MemberRole.Owner) "владелец" else "участник",
                color = androidMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** An owner's actions on another member of a group: swap the role, or remove them. */
@Composable
internal fun RoomMemberActions(
    onRole: (String, MemberRole) -> Unit,
    member: MemberDto,
    state: SuperchatState,
    onRemove: (String) -> Unit,
) {
    // The role button flips between the two roles: an owner is offered Member, and anyone else is
    // offered Owner.
    val owner = member.role == MemberRole.Owner
    OutlinedButton(
        onClick = { onRole(member.userId, if (owner) MemberRole.Member else MemberRole.Owner) },
        enabled = !state.loading,
    ) {
        Text(if (owner) "Сделать участником" else "Сделать владельцем")
    }
    // Removal passes only the userId; both buttons are disabled while state.loading is true.
    OutlinedButton(onClick = { onRemove(member.userId) }, enabled = !state.loading) {
        Text("Удалить из группы", color = androidError)
    }
}

/**
 * isBlocked is captured when the object is built, so each invocation takes the branch that matched
 * the state at that moment, calling unblock or block with the member's userId.
 */
internal class MemberBlockClick(
    private val isBlocked: Boolean,
    private val onUnblock: (String) -> Unit,
    private val member: MemberDto,
    private val onBlock: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isBlocked) onUnblock(member.userId) else onBlock(member.userId)
    }
}

/**
 * Names the action a tap will take rather than the current state: a blocked user shows the unblock
 * text.
 */
@Composable
internal fun BlockToggleLabel(isBlocked: Boolean) {
    Text(if (isBlocked) "Разблокировать" else "Заблокировать")
}

/** A square tile of the media tab: the preview when its bytes are here (asked for once), else the kind. */
@Composable
internal fun MediaGridTile(
    attachment: AttachmentDto,
    bytes: ByteArray?,
    onRequestThumbnail: (AttachmentDto) -> Unit,
    onOpenAttachment: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the id and on whether bytes are missing, so this reruns when bytes arrive or
    // disappear. It asks only while bytes are missing and a preview is possible. A load that
    // leaves bytes null keeps the same keys and does not ask again.
    LaunchedEffect(attachment.id, bytes == null) {
        if (bytes == null && canRequestAttachmentPreview(attachment)) onRequestThumbnail(attachment)
    }
    // A null image, whether bytes are missing or rememberThumbnail gives nothing, shows the kind
    // icon instead.
    val image = rememberThumbnail(bytes)
    // The file name goes on the tile's semantics because neither the image nor the icon carries a
    // description.
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(androidPaper)
            .clickable(onClick = onOpenAttachment)
            .semantics { contentDescription = attachment.fileName },
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            // Crop scales the preview to fill the square and cuts off whatever overflows.
            Image(image, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(attachmentKindIcon(attachment.kind), contentDescription = null, tint = androidMuted)
        }
    }
}

/** A file as one row: kind icon, name, and size. */
@Composable
internal fun AttachmentTile(attachment: AttachmentDto, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Formatter needs the context to choose locale-aware units when showing sizeBytes.
    val context = LocalContext.current
    Surface(
        onClick = onOpen,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = androidPaper,
        border = BorderStroke(1.dp, androidBorder),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(attachmentKindIcon(attachment.kind), contentDescription = null, tint = androidPrimary)
            Column(Modifier.padding(start = 10.dp)) {
                Text(attachment.fileName, color = androidInk, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    Formatter.formatShortFileSize(context, attachment.sizeBytes),
                    color = androidMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The when has no else branch and covers every AttachmentKind, so a new kind will not compile
 * until it gets an icon here.
 */
private fun attachmentKindIcon(kind: AttachmentKind) = when (kind) {
    AttachmentKind.Image -> Icons.Outlined.Image
    AttachmentKind.Video -> Icons.Outlined.Movie
    AttachmentKind.Audio -> Icons.Outlined.AudioFile
    AttachmentKind.Document -> Icons.Outlined.Description
}

@Composable
internal fun RoomInfoEmptyState(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = androidMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A heading of the sheet, with an optional muted detail after it. */
@Composable
internal fun RoomInfoSectionHeading(title: String, detail: String?) {
    // Bottom alignment lets the smaller detail text sit along the title's lower edge.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = androidInk, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        // A null detail shows only the title; a detail of "12" is drawn after it as a middle dot
        // and 12.
        if (detail != null) {
            Text(" · $detail", color = androidMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * The room's info sheet: title and kind, rename for a group's owner, mute and the disappearing
 * messages policy, then the people, media, links and files tabs, and report, leave and close.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun RoomInfoSheet(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    room: RoomDto,
    members: List<MemberDto>,
    thumbnails: Map<String, ByteArray>,
    thumbnailFailures: Set<String>,
) {
    val media by viewModel.roomMedia.collectAsState()
    val links by viewModel.roomLinks.collectAsState()
    val policy by viewModel.disappearingPolicy.collectAsState()
    // All local state is keyed on room.id, so switching rooms resets the tab to People, leaves
    // manage mode and closes every dialog.
    var tab by remember(room.id) { mutableStateOf(RoomInfoTab.People) }
    var managing by remember(room.id) { mutableStateOf(false) }
    var renaming by remember(room.id) { mutableStateOf(false) }
    var blockTarget by remember(room.id) { mutableStateOf<MemberDto?>(null) }
    var reportTarget by remember(room.id) { mutableStateOf<MemberDto?>(null) }
    var galleryId by remember(room.id) { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    // me is null when the signed-in user is not among members; isOwner is then false, renaming is
    // hidden and the mute switch is disabled.
    val me = members.firstOrNull { it.userId == state.signedInUserId }
    val isOwner = me?.role == MemberRole.Owner
    val group = room.kind == RoomKind.Group
    // Runs once per room id, not on every recomposition, and makes the three load calls in order
    // within one coroutine.
    LaunchedEffect(room.id) {
        viewModel.loadRoomMedia()
        viewModel.loadRoomLinks()
        viewModel.loadDisappearingPolicy()
    }
    // Both lists split the same attachments by RoomMediaFilter; an attachment that neither filter
    // accepts appears in no tab.
    val mediaAttachments = media.attachments.filter { RoomMediaFilter.Media.accepts(it.kind) }
    val fileAttachments = media.attachments.filter { RoomMediaFilter.Files.accepts(it.kind) }
    // Dismissing the sheet calls closeMembers, the same call the close button makes.
    ModalBottomSheet(
        onDismissRequest = viewModel::closeMembers,
        containerColor = androidBackground,
        dragHandle = ComposableSingletons.handleBox,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(room.title, color = androidInk, style = MaterialTheme.typography.titleLarge)
            Text(if (group) "Группа" else "Личный чат", color = androidMuted, style = MaterialTheme.typography.labelMedium)
            if (group && isOwner) {
                TextButton(onClick = { renaming = true }) { Text("Переименовать") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Без звука", Modifier.weight(1f), color = androidInk)
                // The switch shows on only when me exists and is muted; a new value goes straight
                // to setRoomMuted.
                Switch(checked = me?.muted == true, onCheckedChange = viewModel::setRoomMuted, enabled = me != null)
            }
            Text("Исчезающие сообщения", color = androidInk)
            // The chips offer null, meaning off, before every lifetime. A chip is selected only
            // when a policy is loaded and its lifetime equals the chip's. So nothing is
            // highlighted before loading, and a loaded policy with a null lifetime highlights the
            // off chip.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf(null) + DisappearingMessageLifetime.entries).forEach { lifetime ->
                    FilterChip(
                        selected = policy != null && policy?.lifetime == lifetime,
                        onClick = { viewModel.updateDisappearingPolicy(lifetime) },
                        label = { Text(disappearingLifetimeLabel(lifetime)) },
                    )
                }
            }
            // The ordinal matches the tab position because the tabs are drawn in
            // RoomInfoTab.entries order.
            TabRow(selectedTabIndex = tab.ordinal, containerColor = androidBackground) {
                RoomInfoTab.entries.forEach { entry ->
                    Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(entry.label) })
                }
            }
            // heightIn caps the list at 360dp, so long lists scroll inside the sheet and the
            // buttons below stay on screen.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                when (tab) {
                    RoomInfoTab.People -> when {
                        // An empty member list shows only the empty state, even in manage mode.
                        members.isEmpty() -> item(content = ComposableSingletons.membersEmptyState)
                        managing -> {
                            item { IconButton(onClick = { managing = false }, content = ComposableSingletons.backToMembersIcon) }
                            // Both block callbacks only set the dialog target by userId. The
                            // dialog below decides between block and unblock from
                            // state.blockedUsers.
                            val content = RoomMemberItemContent(
                                members,
                                room,
                                isOwner,
                                state,
                                onUnblock = { id -> blockTarget = members.firstOrNull { it.userId == id } },
                                onBlock = { id -> blockTarget = members.firstOrNull { it.userId == id } },
                                onRole = viewModel::updateMemberRole,
                                onRemove = viewModel::removeMember,
                            )
                            items(members.size, contentType = RoomMemberContentTypeLookup(RoomMemberNullContentType, members)) { index -> content(this, index) }
                        }
                        else -> {
                            val content = MemberItemContent(members, emptyMap())
                            items(members.size, contentType = MemberItemContentType(NoMemberContentType, members)) { index -> content(this, index) }
                            // The manage button comes after all member rows and switches to the
                            // management list.
                            item { TextButton(onClick = { managing = true }, content = ComposableSingletons.memberActionsButton) }
                        }
                    }
                    // The empty state waits for media.loaded, so the tab shows nothing while
                    // loading instead of an early empty message.
                    RoomInfoTab.Media -> if (mediaAttachments.isEmpty()) {
                        if (media.loaded) item(content = ComposableSingletons.mediaEmptyState)
                    } else {
                        // Each grid row holds three tiles; for example, 7 attachments make rows of
                        // 3, 3 and 1.
                        val rows = mediaAttachments.chunked(3)
                        // Tapping a tile sets galleryId, which opens the gallery dialog below at
                        // that attachment.
                        val content = MediaRowItem(rows, thumbnails, viewModel::requestAttachmentThumbnail) { galleryId = it.id }
                        items(rows.size) { index -> content(this, index) }
                    }
                    RoomInfoTab.Links -> {
                        // The heading is added in every case, before either the links or the empty
                        // state.
                        item(content = ComposableSingletons.linksHeading)
                        if (links.entries.isEmpty()) {
                            if (links.loaded) item(content = ComposableSingletons.linksEmptyState)
                        } else {
                            items(links.entries.size) { index ->
                                val link = links.entries[index]
                                Text(
                                    link.url,
                                    Modifier.fillMaxWidth().clickable { runCatching { uriHandler.openUri(link.url) } }.padding(vertical = 8.dp),
                                    color = androidPrimary,
                                )
                            }
                        }
                    }
                    // Like the media tab, the files tab shows its empty state only after
                    // media.loaded.
                    RoomInfoTab.Files -> if (fileAttachments.isEmpty()) {
                        if (media.loaded) item(content = ComposableSingletons.filesEmptyState)
                    } else {
                        val content = AttachmentTileItemContent(fileAttachments, viewModel::openAttachment)
                        items(fileAttachments.size) { index -> content(this, index) }
                    }
                }
            }
            Row {
                // peer is the first member other than the signed-in user. A direct chat shows the
                // report button only once such a member exists, and a group shows leave instead.
                val peer = members.firstOrNull { it.userId != state.signedInUserId }
                if (!group && peer != null) TextButton(onClick = { reportTarget = peer }, content = ComposableSingletons.complainButton)
                if (group) TextButton(onClick = viewModel::leaveRoom, content = ComposableSingletons.leaveGroupButton)
                TextButton(onClick = viewModel::closeMembers, content = ComposableSingletons.closeSheetButton)
            }
        }
    }
    // The title field starts from room.title when the dialog opens. Saving sends it trimmed, and
    // blank input keeps the save button disabled.
    if (renaming) {
        var title by remember { mutableStateOf(room.title) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            text = { OutlinedTextField(title, { title = it }, label = ComposableSingletons.groupNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = false
                        viewModel.renameRoom(title.trim())
                    },
                    enabled = title.isNotBlank(),
                    content = ComposableSingletons.saveNameButton,
                )
            },
            dismissButton = { TextButton(onClick = { renaming = false }, content = ComposableSingletons.cancelGroupButton) },
        )
    }
    // blocked is read from state.blockedUsers on each recomposition, so the title, text and
    // confirmed action all follow the current list.
    blockTarget?.let { member ->
        val blocked = state.blockedUsers.any { it.userId == member.userId }
        AlertDialog(
            onDismissRequest = { blockTarget = null },
            title = { Text(blockActionTitle(member.displayName, blocked)) },
            text = { Text(blockActionExplanation(blocked)) },
            confirmButton = {
                TextButton(onClick = {
                    blockTarget = null
                    if (blocked) viewModel.unblockUser(member.userId) else viewModel.blockUser(member.userId)
                }) { Text(blockActionConfirmLabel(blocked)) }
            },
            dismissButton = { TextButton(onClick = { blockTarget = null }, content = ComposableSingletons.cancelButton) },
        )
    }
    // Clears the target before reporting, as the block and rename dialogs do, so a single tap
    // closes the dialog.
    reportTarget?.let { member ->
        SafetyReportDialog(
            onDismiss = { reportTarget = null },
            onReport = { category ->
                reportTarget = null
                viewModel.reportUser(member.userId, category)
            },
        )
    }
    // The gallery receives only the media-tab attachments and opens at the tapped id.
    galleryId?.let { id ->
        AttachmentGalleryDialog(
            attachments = mediaAttachments,
            thumbnailBytes = thumbnails,
            onRequestThumbnail = viewModel::requestAttachmentThumbnail,
            onOpen = viewModel::openAttachment,
            onDismiss = { galleryId = null },
            initialAttachmentId = id,
            thumbnailFailures = thumbnailFailures,
        )
    }
}

/**
 * null means disappearing messages are off; the when covers null and every lifetime, so no else is
 * needed.
 */
private fun disappearingLifetimeLabel(lifetime: DisappearingMessageLifetime?): String = when (lifetime) {
    null -> "Выкл."
    DisappearingMessageLifetime.OneHour -> "1 час"
    DisappearingMessageLifetime.OneDay -> "1 день"
    DisappearingMessageLifetime.SevenDays -> "7 дней"
    DisappearingMessageLifetime.ThirtyDays -> "30 дней"
}
