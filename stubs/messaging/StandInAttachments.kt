// Part of the messaging server stand-in (stubs/) for tests and the start command: attachment uploads, content and thumbnails.
package app.superchat.stubs

import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.AttachmentUploadStatus
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.PendingAttachmentDto
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private const val MaxAttachmentBytes = 25L * 1024 * 1024
private const val UploadGrantSeconds = 900L
private const val ThumbnailEdge = 320
private const val UploadTokenHeader = "X-Superchat-Upload-Token"

internal class Upload(
    val id: String,
    val roomId: String,
    val uploaderId: String,
    val request: CreateAttachmentUploadRequest,
    val secret: String,
    val expiresAt: Long,
) {
    var bytes: ByteArray? = null
    var thumbnail: ByteArray? = null
    var width: Int? = null
    var height: Int? = null
    var status = AttachmentUploadStatus.Pending
    var messageId: String? = null

    fun pending() = PendingAttachmentDto(
        attachmentId = id,
        roomId = roomId,
        uploaderUserId = uploaderId,
        clientUploadId = request.clientUploadId,
        kind = request.kind,
        fileName = request.fileName,
        contentType = request.contentType,
        sizeBytes = request.sizeBytes,
        sha256Base64Url = request.sha256Base64Url,
        expiresAtEpochSeconds = expiresAt,
        ready = status == AttachmentUploadStatus.Ready || status == AttachmentUploadStatus.Bound,
        messageId = messageId,
        lifecycleStatus = status,
        width = width,
        height = height,
        thumbnailReady = thumbnail != null,
        thumbnailContentType = thumbnail?.let { "image/jpeg" },
        thumbnailSizeBytes = thumbnail?.size?.toLong(),
    )
}

/** A completed upload of [author] in [room] joins a message once, as a downloadable attachment. */
internal fun StandIn.bindAttachment(author: User, room: Room, attachmentId: String): AttachmentDto {
    val upload = uploads[attachmentId]?.takeIf { it.uploaderId == author.id && it.roomId == room.id }
        ?: invalid("attachment_not_found")
    if (upload.status != AttachmentUploadStatus.Ready) conflict("attachment_not_ready")
    upload.status = AttachmentUploadStatus.Bound
    val content = "$baseUrl/api/v1/attachments/${upload.id}"
    return AttachmentDto(
        id = upload.id,
        kind = upload.request.kind,
        fileName = upload.request.fileName,
        contentType = upload.request.contentType,
        sizeBytes = upload.request.sizeBytes,
        url = "$content/content",
        width = upload.width,
        height = upload.height,
        // The app fetches thumbnails only from the server's own path, given without the host.
        thumbnailUrl = upload.thumbnail?.let { "/api/v1/attachments/${upload.id}/thumbnail" },
    )
}

/** The uploader, and members of every room where a message carries the attachment, may read it. */
private fun StandIn.readableUpload(u: User, attachmentId: String): Upload {
    val upload = uploads[attachmentId] ?: notFound("attachment_not_found")
    val shared = messages.values.any { m -> !m.gone && m.attachments.any { it.id == attachmentId } && rooms[m.roomId]?.members?.containsKey(u.id) == true }
    if (upload.uploaderId != u.id && !shared) notFound("attachment_not_found")
    return upload.takeIf { it.bytes != null } ?: notFound("attachment_not_found")
}

/** Size, dimensions and a JPEG thumbnail of at most 320 px for images that decode. */
private fun Upload.inspect() {
    if (request.kind != AttachmentKind.Image) return
    val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return
    width = image.width
    height = image.height
    val scale = minOf(1.0, ThumbnailEdge.toDouble() / maxOf(image.width, image.height))
    val small = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    small.createGraphics().run {
        drawImage(image, 0, 0, small.width, small.height, null)
        dispose()
    }
    thumbnail = ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray()
}

internal fun Route.attachmentRoutes(s: StandIn) {
    // The grant names a presigned-style URL: the token header stands in for the signature.
    api(s, HttpMethod.Post, "/chats/{roomId}/attachments") { u ->
        val request = body<CreateAttachmentUploadRequest>()
        if (request.sizeBytes !in 1..MaxAttachmentBytes) invalid("attachment_size_invalid")
        if (request.fileName.isBlank() || request.fileName.length > 255 || request.fileName.any { it == '/' || it.isISOControl() }) {
            invalid("attachment_file_name_invalid")
        }
        if (request.contentType.isBlank() || request.contentType.length > 127) invalid("attachment_content_type_invalid")
        require(request.sha256Base64Url.length == 43 && request.sha256Base64Url.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "attachment_hash_invalid"
        }
        s.locked {
            val room = s.room(path("roomId"), u)
            s.rateLimit(u, "upload", 60)
            val upload = s.uploads.values.firstOrNull { it.uploaderId == u.id && it.request.clientUploadId == request.clientUploadId }
                ?: Upload(newId("att"), room.id, u.id, request, randomToken(), nowSeconds() + UploadGrantSeconds).also { s.uploads[it.id] = it }
            AttachmentUploadDto(
                attachmentId = upload.id,
                uploadUrl = "${s.baseUrl}/api/v1/attachment-uploads/${upload.id}",
                expiresAtEpochSeconds = upload.expiresAt,
                requiredHeaders = mapOf(UploadTokenHeader to upload.secret),
                readyAttachment = upload.pending().takeIf { it.ready },
            )
        }
    }

    // Bytes must match the announced size and SHA-256; a second upload is 412, as a conditional PUT would be.
    put("/attachment-uploads/{attachmentId}") {
        call.answer {
            val bytes = call.receive<ByteArray>()
            s.locked {
                val upload = s.uploads[path("attachmentId")]?.takeIf { it.secret == call.request.headers[UploadTokenHeader] }
                    ?: forbidden("attachment_upload_denied")
                if (upload.expiresAt <= nowSeconds()) forbidden("attachment_upload_expired")
                if (upload.bytes != null) throw StandInError(HttpStatusCode.PreconditionFailed, "attachment_already_uploaded")
                if (bytes.size.toLong() != upload.request.sizeBytes || sha256Base64Url(bytes) != upload.request.sha256Base64Url) {
                    invalid("attachment_upload_mismatch")
                }
                upload.bytes = bytes
            }
            call.respond(HttpStatusCode.OK)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/attachments/{attachmentId}/complete") { u ->
        s.locked {
            val room = s.room(path("roomId"), u)
            val upload = s.uploads[path("attachmentId")]?.takeIf { it.uploaderId == u.id && it.roomId == room.id }
                ?: notFound("attachment_not_found")
            if (upload.bytes == null) conflict("attachment_upload_incomplete")
            if (upload.status == AttachmentUploadStatus.Pending) {
                upload.inspect()
                upload.status = AttachmentUploadStatus.Ready
            }
            upload.pending()
        }
    }

    get("/attachments/{attachmentId}/content") {
        call.answer {
            val upload = s.locked { s.readableUpload(s.authenticate(call), path("attachmentId")) }
            call.respondBytes(upload.bytes!!, runCatching { ContentType.parse(upload.request.contentType) }.getOrDefault(ContentType.Application.OctetStream))
        }
    }
    get("/attachments/{attachmentId}/thumbnail") {
        call.answer {
            val thumbnail = s.locked { s.readableUpload(s.authenticate(call), path("attachmentId")).thumbnail }
                ?: notFound("attachment_thumbnail_unavailable")
            call.respondBytes(thumbnail, ContentType.Image.JPEG)
        }
    }
}
