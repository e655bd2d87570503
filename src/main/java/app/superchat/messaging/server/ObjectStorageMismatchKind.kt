package app.superchat.messaging.server

/** Mismatch summary for one reconciled object-storage fact. */
enum class ObjectStorageMismatchKind {
    /** A metadata manifest declares an object but the provider page has no matching fact. */
    MISSING_IN_PROVIDER,

    /** A provider page contains an object that the metadata manifest does not declare. */
    ORPHAN_IN_PROVIDER,

    /** Both page and manifest exist but declare different byte counts. */
    SIZE_MISMATCH,

    /** Both page and manifest exist but declare different digests. */
    DIGEST_MISMATCH,

    /** Exactly one side declares a digest. */
    DIGEST_UNAVAILABLE,
}
