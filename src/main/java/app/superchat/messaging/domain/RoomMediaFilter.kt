/*
 * Decides which attachment kinds a room filter shows: Media takes only images and videos, Files
 * takes every other kind, and Links takes none.
 */
package app.superchat.messaging.domain

enum class RoomMediaFilter {
    All,
    Media,
    Files,
    Links;

    fun accepts(kind: AttachmentKind): Boolean =
        when (this) {
            All -> true
            Media -> kind == AttachmentKind.Image || kind == AttachmentKind.Video
            Files -> kind != AttachmentKind.Image && kind != AttachmentKind.Video
            Links -> false
        }
}
