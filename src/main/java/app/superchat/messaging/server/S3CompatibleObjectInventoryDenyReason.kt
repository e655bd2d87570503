/*
 * Reasons an object inventory is refused; S3CompatibleObjectInventoryException lowercases the
 * chosen name into its message code.
 */
package app.superchat.messaging.server

enum class S3CompatibleObjectInventoryDenyReason {
    DISABLED,
    OUTSIDE_AUTHORITY,
    REQUEST_INVALID,
    PROVIDER_UNAVAILABLE,
    PAGE_LIMIT_EXCEEDED,
    PAGE_MISMATCH,
    CONTINUATION_INVALID,
    INCOMPLETE,
    UNSTABLE,
    DUPLICATE_OBJECT,
    OBSERVATION_INVALID,
    OBSERVATION_LIMIT_EXCEEDED,
    BYTE_LIMIT_EXCEEDED,
}
