/*
 * The four work availability states a person can show.
 */
package app.superchat.messaging.domain

enum class WorkAvailabilityStatus {
    Office,
    Remote,
    Meeting,
    Lunch,
}
