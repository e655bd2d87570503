/*
 * Shows a list of attachments in a full-screen modal dialog, one at a time, with back and forward
 * buttons and a button that opens the current item. The current item is tracked by its id in saved
 * state. Preview images come only from the caller's thumbnailBytes map, so when that map gains
 * bytes for the current id, the decode runs again. Missing previews are requested through
 * onRequestThumbnail. If the list is empty or the selected id is no longer in it, the dialog calls
 * onDismiss instead of drawing.
 */
package app.superchat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * thumbnailBytes and thumbnailFailures are both keyed by attachment id. Only thumbnailFailures
 * changes the request logic and the label text.
 */
@Composable
fun AttachmentGalleryDialog(
    attachments: List<AttachmentDto>,
    thumbnailBytes: Map<String, ByteArray>,
    onRequestThumbnail: (AttachmentDto) -> Unit,
    onOpen: (AttachmentDto) -> Unit,
    onDismiss: () -> Unit,
    initialAttachmentId: String? = null,
    thumbnailFailures: Set<String> = emptySet()
) {
    // onDismiss runs inside an effect rather than directly, so that dismissal happens after
    // composition and not during it.
    if (attachments.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    // Keying on initialAttachmentId resets the selection when a different initial id is passed.
    // For example, with ids [a, b, c], an initial "b" selects b, while "z" or null falls back to
    // a.
    var selectedId by rememberSaveable(initialAttachmentId) {
        mutableStateOf(attachments.firstOrNull { it.id == initialAttachmentId }?.id ?: attachments.first().id)
    }
    // The saved id can go stale if the caller's list changes. In that case the index is null and
    // the dialog dismisses instead of indexing out of range.
    val index = attachments.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 }
    if (index == null) {
        LaunchedEffect(selectedId) { onDismiss() }
        return
    }
    val dto = attachments[index]
    val bytes = thumbnailBytes[dto.id]
    // Keyed on id and URL, so the request fires once per shown attachment rather than on every
    // recomposition. It is skipped when bytes are already present or the id is listed as failed.
    LaunchedEffect(dto.id, dto.thumbnailUrl) {
        if (bytes == null && dto.id !in thumbnailFailures && canRequestAttachmentPreview(dto)) onRequestThumbnail(dto)
    }
    // Restarts whenever the id or the bytes change. Setting null first prevents the previous
    // attachment's image from lingering while the new one decodes.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, key1 = dto.id, key2 = bytes) {
        value = null
        value = if (bytes == null) null else withContext(Dispatchers.Default) {
            runCatching {
                // The bounds-only pass reads the dimensions without allocating pixels. Undecodable
                // data leaves the width at zero or below, so require throws and runCatching turns
                // the result into null.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                require(opts.outWidth > 0 && opts.outHeight > 0)
                // Downsample so the longer side stays within 2048 px
                var sample = 1
                // The factor doubles until the scaled long side fits. For a 5000×3000 image, 5000
                // and 2500 exceed 2048, so the sample becomes 4 and the decoded width is about
                // 1250.
                while (maxOf(opts.outWidth, opts.outHeight) / sample > 2048) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?.asImageBitmap()
            }.getOrNull()
        }
    }
    // SecureOn marks the window secure, which keeps its contents out of screenshots and
    // recordings. Drawing edge to edge leaves the insets to safeDrawingPadding below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Outlined.Close, "Закрыть")
                    }
                    Column(Modifier.weight(1f)) {
                        Text(dto.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Shows a one-based position, so the first of three reads "1 из 3".
                        Text("${index + 1} из ${attachments.size}", style = MaterialTheme.typography.labelMedium)
                    }
                }
                // The weight gives this area whatever height the two bars leave. Clipping keeps a
                // fitted image from drawing over them.
                Box(
                    Modifier.weight(1f).fillMaxWidth().clipToBounds().padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The local copy of the delegated state allows the null check to smart-cast.
                    val image = bitmap
                    if (image != null) {
                        Image(
                            bitmap = image,
                            contentDescription = dto.fileName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Only images get a separate label for a recorded failure; every other
                            // kind shows a fixed name.
                            val typeLabel = when (dto.kind) {
                                AttachmentKind.Image ->
                                    if (dto.id in thumbnailFailures) "Предпросмотр не загружен"
                                    else "Предпросмотр изображения"
                                AttachmentKind.Video -> "Видео"
                                AttachmentKind.Audio -> "Аудиозапись"
                                AttachmentKind.Document -> "Документ"
                            }
                            Text(typeLabel)
                            // The manual button calls onRequestThumbnail without checking
                            // thumbnailFailures, so the user can retry after a failure.
                            if (canRequestAttachmentPreview(dto)) TextButton(onClick = { onRequestThumbnail(dto) }) {
                                Text("Загрузить предпросмотр")
                            }
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Changing selectedId re-keys the thumbnail effect and the decode for the new
                    // item. getOrNull guards a click that arrives after the list has shrunk.
                    IconButton(
                        enabled = index > 0,
                        onClick = { attachments.getOrNull(index - 1)?.let { selectedId = it.id } }
                    ) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Предыдущее вложение")
                    }
                    Button(
                        onClick = { onOpen(dto) },
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                    ) {
                        Text(if (dto.kind == AttachmentKind.Video) "Открыть видео" else "Открыть оригинал")
                    }
                    // Disabled on the last item, mirroring the back button, which is disabled on
                    // the first.
                    IconButton(
                        enabled = index < attachments.lastIndex,
                        onClick = { attachments.getOrNull(index + 1)?.let { selectedId = it.id } }
                    ) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowForward, "Следующее вложение")
                    }
                }
            }
        }
    }
}
