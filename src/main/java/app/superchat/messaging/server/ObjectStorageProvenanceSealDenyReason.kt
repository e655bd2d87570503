/*
 * Reasons the seal policy returns in a Denied decision; OUTSIDE_AUTHORITY covers both the cohort
 * check and the binding check.
 */
package app.superchat.messaging.server

enum class ObjectStorageProvenanceSealDenyReason {
    OUTSIDE_AUTHORITY,
    MANIFEST_REVISION_INVALID,
    SOURCE_WATERMARK_INVALID,
    SEALED_AT_INVALID,
    ROW_INVALID,
    DUPLICATE_OBJECT,
    ROW_LIMIT_EXCEEDED,
    BYTE_LIMIT_EXCEEDED,
}
