/*
 * An addition event plus the running sum of corrections subtracted from it.
 */
package app.superchat.messaging.server

internal class UsageRollupOriginal(
    val event: UsageLedgerEvent,
) {
    var correctedQuantity: Long = 0L
}
