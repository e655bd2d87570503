/*
 * Lists how a usage run can end: disabled, refused at one of several checks, appended, replayed,
 * or failed.
 */
package app.superchat.messaging.server

internal enum class ActiveSeatUsageRunOutcome {
    DISABLED,
    OUTSIDE_COHORT,
    REQUEST_DENIED,
    ALREADY_RUNNING,
    AUTHORITY_DENIED,
    CATALOG_DENIED,
    POLICY_DENIED,
    APPENDED,
    REPLAYED,
    REPOSITORY_DENIED,
    FAILED,
}
