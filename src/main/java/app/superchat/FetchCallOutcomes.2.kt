package app.superchat

import app.superchat.messaging.domain.CallOutcomePage

/**
 * Makes one request with 100 and fetches no further pages.
 */
internal suspend fun SuperchatViewModel.fetchCallOutcomes(): CallOutcomePage = rest.callOutcomes(100)
