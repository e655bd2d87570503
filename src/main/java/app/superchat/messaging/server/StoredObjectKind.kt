package app.superchat.messaging.server

/** Kind of stored object. */
enum class StoredObjectKind {
    ATTACHMENT_BODY,
    ATTACHMENT_THUMBNAIL,
    PRIVACY_EXPORT,
}
