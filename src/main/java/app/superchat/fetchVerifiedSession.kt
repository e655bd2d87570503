package app.superchat

import app.superchat.messaging.MessagingSessionDto

/**
 * Returns the MessagingSessionDto from model.rest.session() with no further handling.
 */
internal suspend fun fetchVerifiedSession(model: SuperchatViewModel): MessagingSessionDto =
    model.rest.session()
