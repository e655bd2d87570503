/*
 * Attachment categories used by AttachmentDto.kind, serialized by constant name, such as Image.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentKind { Image, Document, Audio, Video }
