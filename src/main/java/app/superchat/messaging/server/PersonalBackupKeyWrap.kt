package app.superchat.messaging.server

/**
 * Encrypted content-key wrap.  The key is either wrapped with a secret derived
 * from the user's passphrase (Argon2id) or transferred from an existing trusted
 * device, in which case no derivation parameters may be present.
 */
data class PersonalBackupKeyWrap(
    val method: PersonalRecoveryMethod,
    val wrappedContentKey: String,
    val saltBase64Url: String?,
    val memoryKiB: Int?,
    val iterations: Int?,
    val parallelism: Int?,
) {
    init {
        // The wrapped key is validated for both methods, before any method-specific parameter
        // rule.
        require(PersonalBackupCiphertext.matches(wrappedContentKey)) { "personal_backup_wrapped_key_invalid" }
        when (method) {
            // Argon2id needs every parameter: a salt in opaque-id format, at least 65,536 KiB
            // memory, at least 3 iterations, parallelism 1 to 16.
            PersonalRecoveryMethod.UserSecretArgon2id -> require(
                saltBase64Url != null && PersonalBackupOpaqueId.matches(saltBase64Url) &&
                    memoryKiB != null && memoryKiB >= 65_536 &&
                    iterations != null && iterations >= 3 &&
                    parallelism != null && parallelism in 1..16,
            ) { "personal_backup_argon2id_parameters_invalid" }
            // Any single derivation parameter present rejects a trusted-device wrap.
            PersonalRecoveryMethod.ExistingTrustedDeviceTransfer -> require(
                saltBase64Url == null && memoryKiB == null && iterations == null && parallelism == null,
            ) { "personal_backup_trusted_device_wrap_invalid" }
        }
    }
}
