package app.superchat

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MemberRole

/** One person of the room: avatar, name and role. */
@Composable
internal fun EditorialMemberRow(member: MemberDto, visualAvatarBytes: Map<String, ByteArray>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        EditorialAvatar(EditorialAvatarIdentity(member.userId, member.displayName), visualAvatarBytes[member.userId], 40)
        Column(Modifier.padding(horizontal = 12.dp)) {
            Text(member.displayName, color = androidInk, fontWeight = FontWeight.SemiBold)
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
    val owner = member.role == MemberRole.Owner
    OutlinedButton(
        onClick = { onRole(member.userId, if (owner) MemberRole.Member else MemberRole.Owner) },
        enabled = !state.loading,
    ) {
        Text(if (owner) "Сделать участником" else "Сделать владельцем")
    }
    OutlinedButton(onClick = { onRemove(member.userId) }, enabled = !state.loading) {
        Text("Удалить из группы", color = androidError)
    }
}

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
    LaunchedEffect(attachment.id, bytes == null) {
        if (bytes == null && canRequestAttachmentPreview(attachment)) onRequestThumbnail(attachment)
    }
    val image = rememberThumbnail(bytes)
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
            Image(image, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(attachmentKindIcon(attachment.kind), contentDescription = null, tint = androidMuted)
        }
    }
}

/** A file as one row: kind icon, name, and size. */
@Composable
internal fun AttachmentTile(attachment: AttachmentDto, onOpen: () -> Unit, modifier: Modifier = Modifier) {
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
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = androidInk, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        if (detail != null) {
            Text(" · $detail", color = androidMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
