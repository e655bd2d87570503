/*
 * Keys a tenant's run over a time range; ranges that only touch, like 0–10 and 10–20, do not
 * overlap.
 */
package app.superchat.messaging.server

internal class ActiveSeatUsageRunKey(
    private val tenantId: String,
    private val start: Long,
    private val end: Long,
) {
    fun overlaps(other: ActiveSeatUsageRunKey): Boolean = tenantId == other.tenantId &&
        start < other.end &&
        other.start < end
}
