/*
 * Sends the chosen phone discoverability to the server and returns the phone discovery privacy
 * settings from the response.
 */
package app.superchat

import app.superchat.messaging.domain.PhoneDiscoveryPrivacyDto
import app.superchat.messaging.domain.UpdatePhoneDiscoveryPrivacyRequest

internal class PhoneDiscoverabilityUpdate(
    private val viewModel: SuperchatViewModel,
    private val discoverable: Boolean,
) {
    suspend operator fun invoke(): PhoneDiscoveryPrivacyDto =
        viewModel.rest.updatePhoneDiscoveryPrivacy(
            UpdatePhoneDiscoveryPrivacyRequest(discoverable = discoverable),
        )
}
