/*
 * Shows a full-screen, zoomable preview of one JPEG, PNG, WebP or PDF attachment named by the
 * launching intent's URI and MIME type. onCreate first checks the URI and type and the attachment
 * grant, and it finishes at once if any check fails. The Compose content holds the current page,
 * the decoded bitmap, a failure flag and the zoom and pan values as state. Each page change reruns
 * a background load that decodes a downscaled bitmap, either one PDF page or the whole image, and
 * then swaps it in. The window is marked secure, and the screen closes itself whenever it stops.
 */
package app.superchat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class AttachmentPreviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the preview out of screenshots, screen recordings and the recents
        // thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val uri = intent?.data
        val type = intent?.type
        // Only content URIs from this one authority with one of four MIME types get through, and a
        // missing URI or type fails the check too.
        if (uri?.scheme != "content" || uri.authority != "app.superchat.files" || type !in setOf("image/jpeg", "image/png", "image/webp", "application/pdf")) {
            finish()
            return
        }
        // The preview lives only as long as the grant it was opened with (sign-out revokes all).
        if (!AndroidAttachmentAccess.observe(this)) {
            finish()
            return
        }
        setContent {
            SuperchatAndroidTheme {
                var page by remember { mutableStateOf(0) }
                var pageCount by remember { mutableStateOf(1) }
                var bitmap by remember { mutableStateOf<Bitmap?>(null) }
                var failed by remember { mutableStateOf(false) }
                // Keying on page resets zoom and pan to identity whenever the user turns a page.
                var scale by remember(page) { mutableStateOf(1f) }
                var offsetX by remember(page) { mutableStateOf(0f) }
                var offsetY by remember(page) { mutableStateOf(0f) }
                // A page change cancels any load still running and starts a new one, so a stale
                // page can never overwrite the current one.
                LaunchedEffect(page) {
                    bitmap = null
                    failed = false
                    try {
                        val result = withContext(Dispatchers.IO) {
                            if (type == "application/pdf") {
                                // A null descriptor, a zero-page document or any renderer error
                                // throws here and ends up in the generic catch, which sets failed.
                                contentResolver.openFileDescriptor(uri, "r")!!.use { descriptor ->
                                    PdfRenderer(descriptor).use { renderer ->
                                        val count = renderer.pageCount
                                        require(count > 0)
                                        // The coercion guards against a page index past the end of
                                        // the document before pageCount is known.
                                        renderer.openPage(page.coerceIn(0, count - 1)).use { current ->
                                            val factor = minOf(1f, 1600f / maxOf(current.width, current.height).coerceAtLeast(1))
                                            val output = Bitmap.createBitmap((current.width * factor).toInt().coerceAtLeast(1), (current.height * factor).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                                            // The page is painted onto white, so transparent areas
                                            // of the PDF do not show the dark background.
                                            output.eraseColor(0xFFFFFFFF.toInt())
                                            current.render(output, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                            output to count
                                        }
                                    }
                                }
                            } else {
                                // The first pass reads only the image dimensions without
                                // allocating pixels. The stream is then reopened for the real
                                // decode because this pass consumed it.
                                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                contentResolver.openInputStream(uri)!!.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
                                require(bounds.outWidth > 0 && bounds.outHeight > 0)
                                var sample = 1
                                // The sample size doubles until the longest side fits in 2048 px.
                                // For 5000x3000, 5000/1 and 5000/2 are still too big, but 5000/4 =
                                // 1250 fits, so inSampleSize becomes 4.
                                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
                                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                                contentResolver.openInputStream(uri)!!.use { stream -> requireNotNull(BitmapFactory.decodeStream(stream, null, options)) to 1 }
                            }
                        }
                        bitmap = result.first
                        pageCount = result.second
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failed = true
                    }
                }
                Surface(Modifier.fillMaxSize(), color = androidBackground) {
                    Column(Modifier.fillMaxSize().safeDrawingPadding(), Arrangement.Top, Alignment.Start) {
                        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                            TextButton(onClick = { finish() }) { Icon(Icons.Rounded.Close, "Закрыть") }
                            Text(if (type == "application/pdf") "Документ · ${page + 1}/$pageCount" else "Изображение", Modifier.weight(1f))
                            // Resets zoom and pan to fit the screen without reloading the bitmap.
                            TextButton(onClick = { scale = 1f; offsetX = 0f; offsetY = 0f }) { Icon(Icons.Rounded.ZoomOutMap, "Вписать в экран") }
                        }
                        Box(
                            Modifier.weight(1f).fillMaxWidth()
                                .pointerInput(page) { detectTransformGestures { _, pan, zoom, _ -> val next = (scale * zoom).coerceIn(1f, 5f); scale = next; offsetX = (offsetX + pan.x).coerceIn(-size.width * (next - 1f), size.width * (next - 1f)); offsetY = (offsetY + pan.y).coerceIn(-size.height * (next - 1f), size.height * (next - 1f)) } },
                            contentAlignment = Alignment.Center
                        ) {
                            when {
                                // A loaded bitmap takes priority, the error text shows only after
                                // a failed load, and the spinner covers the time between.
                                bitmap != null -> Image(
                                    bitmap!!.asImageBitmap(),
                                    "Предпросмотр вложения",
                                    Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale; translationX = offsetX; translationY = offsetY }
                                )
                                failed -> Text("Не удалось открыть файл. Вернитесь в чат и повторите загрузку.")
                                else -> CircularProgressIndicator()
                            }
                        }
                        // pageCount starts at 1, so the navigation row stays hidden until a PDF
                        // with more than one page has loaded.
                        if (pageCount > 1) Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.SpaceBetween, Alignment.Top) {
                            TextButton(onClick = { page -= 1 }, enabled = page > 0) { Icon(Icons.Rounded.ChevronLeft, "Предыдущая страница") }
                            TextButton(onClick = { page += 1 }, enabled = page < pageCount - 1) { Icon(Icons.Rounded.ChevronRight, "Следующая страница") }
                        }
                    }
                }
            }
        }
    }
    override fun onStop() {
        super.onStop()
        // Leaving the screen for any reason closes the preview, so it never reappears from the
        // background.
        finish()
    }
}
