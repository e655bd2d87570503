/*
 * Enumerates the four outcome values a principal shadow submission can report.
 */
package app.superchat.messaging.server

enum class PrincipalShadowSubmission {
    IGNORED,
    ENQUEUED,
    DROPPED,
    CLOSED,
}
