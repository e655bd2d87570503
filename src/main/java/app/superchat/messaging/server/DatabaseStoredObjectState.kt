/*
 * Two states for a stored object: READY or EXPORTED.
 */
package app.superchat.messaging.server

enum class DatabaseStoredObjectState {
    READY,
    EXPORTED,
}
