/*
 * Pairs a personal reminder with its owner identity and a delivery-attempt count.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.PersonalReminderDto

data class PersonalReminderDelivery(
    val reminder: PersonalReminderDto,
    val owner: MessagingIdentity,
    val attemptCount: Int,
)
