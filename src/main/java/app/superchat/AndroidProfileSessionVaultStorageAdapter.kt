package app.superchat

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val ProfileSessionKeyAlias = "superchat.profile.session.wrap.v1"
private const val ProfileSessionAndroidKeyStore = "AndroidKeyStore"
private val ProfileSessionKeyCreationLock = Any()

// Loads the AES-GCM wrapping key from the Android keystore, creating it on first use.
private fun profileSessionWrappingKey(): SecretKey {
    // The lock makes lookup-then-generate atomic, so concurrent first calls cannot each generate a
    // key under the same alias.
    return synchronized(ProfileSessionKeyCreationLock) {
        val keyStore = KeyStore.getInstance(ProfileSessionAndroidKeyStore).apply { load(null) }
        (keyStore.getKey(ProfileSessionKeyAlias, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfileSessionAndroidKeyStore).apply {
                // Randomized encryption makes the keystore choose each GCM IV, so callers cannot
                // supply their own.
                init(
                    KeyGenParameterSpec.Builder(
                        ProfileSessionKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build(),
                )
            }.generateKey()
    }
}

/**
 * Lowercase hex with two digits per byte, so 32 digest bytes give 64 characters. The 0xff mask
 * stops negative bytes formatting wrongly.
 */
private fun sha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
