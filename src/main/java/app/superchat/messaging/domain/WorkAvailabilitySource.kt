/*
 * Where an availability status came from; only manual entry is defined.
 */
package app.superchat.messaging.domain

enum class WorkAvailabilitySource {
    Manual,
}
