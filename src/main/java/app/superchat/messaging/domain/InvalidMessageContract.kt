/*
 * Exception carrying only a message; extending IllegalArgumentException lets handlers for that
 * type catch it too.
 */
package app.superchat.messaging.domain

class InvalidMessageContract(
    message: String,
) : IllegalArgumentException(message)
