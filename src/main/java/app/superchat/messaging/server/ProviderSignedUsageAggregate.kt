/*
 * Pairs a usage statement with its aggregate digest and signature string.
 */
package app.superchat.messaging.server

data class ProviderSignedUsageAggregate(
    val statement: ProviderUsageAggregateStatement,
    val aggregateDigest: String,
    val signature: String,
)
