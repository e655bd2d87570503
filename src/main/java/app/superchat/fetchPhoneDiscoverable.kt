package app.superchat

/**
 * Returns just the discoverable flag from model.rest's phone discovery privacy settings.
 */
internal suspend fun fetchPhoneDiscoverable(model: SuperchatViewModel): Boolean =
    model.rest.phoneDiscoveryPrivacy().discoverable
