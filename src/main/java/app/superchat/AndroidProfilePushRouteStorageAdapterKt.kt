/*
 * Provides the Keystore-held AES key for push route storage. The key is made on first request
 * under its own alias and lock, with the same steps as the outbox key. The file also has a SHA-256
 * hex helper.
 */
@file:JvmName("AndroidProfilePushRouteStorageAdapterKt")

package app.superchat

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

// Returns the Keystore-held push route wrapping key, generating it on first use.
internal fun profilePushRouteWrappingKey(): SecretKey {
    // Holding the lock across lookup and generation stops concurrent first callers in this process
    // from each generating a key.
    synchronized(ProfilePushRouteKeyCreationLock) {
        val keyStore = KeyStore.getInstance(ProfilePushRouteAndroidKeyStore).apply {
            load(null)
        }
        val existing = keyStore.getKey(ProfilePushRouteKeyAlias, null)
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfilePushRouteAndroidKeyStore)
        val spec = KeyGenParameterSpec.Builder(
            ProfilePushRouteKeyAlias,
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

internal fun sha256(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    // Each byte is masked to 0..255 before formatting, so a byte of -1 prints as "ff" rather than
    // a sign-extended "ffffffff". The 32-byte digest gives 64 lower-case hex characters.
    return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}

private const val ProfilePushRouteAndroidKeyStore = "AndroidKeyStore"

private const val ProfilePushRouteKeyAlias = "superchat.profile.push.route.wrap.v1"

private val ProfilePushRouteKeyCreationLock = Any()
