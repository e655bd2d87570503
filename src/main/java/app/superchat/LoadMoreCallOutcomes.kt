/*
 * Fetches the next page of call outcomes after the given cursor.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomePage

internal class LoadMoreCallOutcomes(
    private val model: SuperchatViewModel,
    private val cursor: String,
) {
    /**
     * The page size is fixed at 100.
     */
    suspend operator fun invoke(): CallOutcomePage = model.rest.callOutcomes(100, cursor)
}
