package app.superchat

import app.superchat.messaging.domain.CallOutcomePage

/**
 * Fetches one CallOutcomePage via model.rest, always passing the fixed argument 100.
 */
internal suspend fun fetchCallOutcomes(model: SuperchatViewModel): CallOutcomePage =
    model.rest.callOutcomes(100)
