/*
 * Wraps a single value of any type T, including null when T is nullable.
 */
package app.superchat.messaging.server

internal class SnapshotPortResult<T>(val value: T)
