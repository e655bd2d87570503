/*
 * Tags a search request with its session and generation number.
 */
package app.superchat

internal data class AndroidMessageSearchRequestFence(
    val session: AndroidCallHistorySessionFence,
    val requestGeneration: Long,
)
