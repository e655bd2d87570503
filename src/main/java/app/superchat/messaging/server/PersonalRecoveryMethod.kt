/*
 * Enumerates two personal recovery methods: a user secret, or transfer from a trusted device.
 */
package app.superchat.messaging.server

enum class PersonalRecoveryMethod {
    UserSecretArgon2id,

    ExistingTrustedDeviceTransfer,
}
