/*
 * Supplies the AES key that wraps outbox data, kept in the Android Keystore under one fixed alias
 * and created the first time it is requested.
 */
@file:JvmName("AndroidProfileMessageOutboxStorageAdapterKt")

package app.superchat

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

// Returns the Keystore-held outbox wrapping key, generating it on first use.
internal fun profileOutboxWrappingKey(): SecretKey {
    // Holding the lock across lookup and generation stops two first-time callers in this process
    // from both generating a key under the alias.
    synchronized(ProfileOutboxKeyCreationLock) {
        val keyStore = KeyStore.getInstance(ProfileOutboxAndroidKeyStore).apply {
            load(null)
        }
        val existing = keyStore.getKey(ProfileOutboxKeyAlias, null)
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfileOutboxAndroidKeyStore)
        // Builds an AES-256 GCM key with no padding. Randomized encryption stops callers from
        // supplying their own IV when encrypting, and the key works without user authentication.
        val spec = KeyGenParameterSpec.Builder(
            ProfileOutboxKeyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}

private const val ProfileOutboxKeyAlias = "superchat.profile.outbox.wrap.v1"

private const val ProfileOutboxAndroidKeyStore = "AndroidKeyStore"

private val ProfileOutboxKeyCreationLock = Any()
