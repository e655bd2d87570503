/*
 * Checks a usage aggregate signature request, answering true or false.
 */
package app.superchat.messaging.server

interface UsageAggregateSignatureVerificationPort {
    fun verify(request: UsageAggregateSignatureVerificationRequest): Boolean
}
