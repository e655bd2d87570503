/*
 * Records whether a stored object's SHA-256 digest was verified or unavailable.
 */
package app.superchat.messaging.server

enum class StoredObjectDigestState {
    VERIFIED_SHA256,
    DIGEST_UNAVAILABLE,
}
