/*
 * Each result ActiveSeatUsageCollector.collect can return, from gate denials to append results.
 */
package app.superchat.messaging.server

enum class ActiveSeatUsageCollectionOutcome {
    DISABLED,
    OUTSIDE_COHORT,
    AUTHORITY_DENIED,
    CATALOG_DENIED,
    POLICY_DENIED,
    APPENDED,
    REPLAYED,
    REPOSITORY_DENIED,
    FAILED,
}
