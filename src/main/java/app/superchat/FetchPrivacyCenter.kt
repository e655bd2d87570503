/*
 * Gathers blocked users, phone discovery privacy settings and privacy requests into one Triple.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.PhoneDiscoveryPrivacyDto
import app.superchat.messaging.domain.PrivacyRequestDto

internal suspend fun SuperchatViewModel.fetchPrivacyCenter(): Triple<List<BlockedUserDto>, PhoneDiscoveryPrivacyDto, List<PrivacyRequestDto>> {
    // The three rest calls run one after another, so a failure in any of them throws before the
    // Triple is built.
    val blocks = rest.blockedUsers().users
    val phoneDiscovery = rest.phoneDiscoveryPrivacy()
    val requests = rest.privacyRequests().requests
    return Triple(blocks, phoneDiscovery, requests)
}
