package app.superchat.messaging.server

/**
 * Boxes a single value of any type T, including null when T is nullable.
 */
private class SnapshotPortResult<T>(val value: T)
