/*
 * Requests one page of call outcomes from the rest client, passing 100.
 */
package app.superchat

import app.superchat.messaging.domain.CallOutcomePage

internal suspend fun SuperchatViewModel.fetchCallOutcomesIfDue(): CallOutcomePage = rest.callOutcomes(100)
