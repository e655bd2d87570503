/*
 * Sends a discovery request holding one contact for a single phone number and returns the server's
 * response unchanged.
 */
package app.superchat

import app.superchat.messaging.domain.ContactDiscoveryCandidate
import app.superchat.messaging.domain.ContactDiscoveryRequest
import app.superchat.messaging.domain.ContactDiscoveryResponse

import java.util.UUID

internal suspend fun SuperchatViewModel.lookupPhoneNumber(
    lookupId: String,
    phone: String,
    deviceId: String,
): ContactDiscoveryResponse {
    // A fresh random UUID on each call gives every lookup its own requestId, and lookupId tags the
    // only candidate in the list.
    val request = ContactDiscoveryRequest(
        requestId = UUID.randomUUID().toString(),
        contacts = listOf(ContactDiscoveryCandidate(lookupId = lookupId, phoneNumber = phone)),
        deviceId = deviceId,
    )
    return rest.discoverContacts(request)
}
