/*
 * Distinguishes subscriber admissions from publisher admissions to LiveKit.
 */
package app.superchat.messaging.server

enum class LiveKitAdmissionRole {
    SUBSCRIBER,
    PUBLISHER,
}
