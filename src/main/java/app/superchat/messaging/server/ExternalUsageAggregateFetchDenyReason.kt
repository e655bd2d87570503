/*
 * Fixed set of reasons an aggregate fetch can be refused, held by the Denied result's reason
 * field.
 */
package app.superchat.messaging.server

enum class ExternalUsageAggregateFetchDenyReason {
    REQUEST_INVALID,
    OUTSIDE_AUTHORITY,
    PROVIDER_TIMEOUT,
    PROVIDER_FAILED,
    PROVIDER_SCOPE_MISMATCH,
    RECONCILIATION_DISABLED,
    RECONCILIATION_DENIED,
}
