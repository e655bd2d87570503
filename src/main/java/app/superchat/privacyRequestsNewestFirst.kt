package app.superchat

import app.superchat.messaging.domain.PrivacyRequestDto

/**
 * Comparator that orders PrivacyRequestDto values by createdAt descending, so the largest
 * createdAt comes first.
 */
internal val privacyRequestsNewestFirst = compareByDescending<PrivacyRequestDto> { it.createdAt }
