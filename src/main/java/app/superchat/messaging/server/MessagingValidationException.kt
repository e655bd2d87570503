/*
 * Validation failure subtype, so any handler catching the repository exception also catches it.
 */
package app.superchat.messaging.server

class MessagingValidationException(code: String) : MessagingRepositoryException(code)
