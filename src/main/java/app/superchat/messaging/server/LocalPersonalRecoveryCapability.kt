/*
 * Whether local personal recovery is offered, and with which method.
 */
package app.superchat.messaging.server

sealed interface LocalPersonalRecoveryCapability {
    data class Available(val method: PersonalRecoveryMethod) :
        LocalPersonalRecoveryCapability

    data object Unavailable : LocalPersonalRecoveryCapability
}
