package app.superchat.messaging.server

/**
 * Internal identity of a stored object: its key fingerprint together with its kind.
 */
internal data class ObjectStorageKey(
    val fingerprint: String,
    val kind: StoredObjectKind,
)
