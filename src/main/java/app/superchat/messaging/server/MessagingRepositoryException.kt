/*
 * Repository failure carrying a code string that is also used as the exception message.
 */
package app.superchat.messaging.server

open class MessagingRepositoryException(
    val code: String,
) : IllegalStateException(code)
