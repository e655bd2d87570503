/*
 * Fetches phone-recovery requests, then tenant users, passing 50 and 100 to the two calls, and
 * pairs the resulting lists.
 */
package app.superchat

import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.TenantUserDto

import kotlin.Pair

internal suspend fun SuperchatViewModel.openPhoneRecovery(): Pair<List<PhoneRecoveryDto>, List<TenantUserDto>> =
        rest.phoneRecoveries(50).requests to rest.tenantUsers(100).users
