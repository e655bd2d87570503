package app.superchat

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The lock makes look-up-or-create atomic within this process, so two threads cannot both find no
 * key and each generate one under the same alias.
 */
internal fun profileDraftWrappingKey(): SecretKey = synchronized(ProfileDraftKeyCreationLock) {
    // An AndroidKeyStore instance must be loaded before getKey; it takes no stream, hence null.
    val keyStore = KeyStore.getInstance(ProfileDraftAndroidKeyStore).apply { load(null) }
    (keyStore.getKey(ProfileDraftKeyAlias, null) as? SecretKey)
        ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfileDraftAndroidKeyStore)
            .apply {
                // GCM with no padding and a 256-bit key; randomized encryption means the keystore
                // picks each IV, so callers cannot supply their own.
                init(
                    KeyGenParameterSpec.Builder(
                        ProfileDraftKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build()
                )
            }
            .generateKey()
}

private const val ProfileDraftAndroidKeyStore = "AndroidKeyStore"
private const val ProfileDraftKeyAlias = "superchat.profile.drafts.wrap.v1"
private val ProfileDraftKeyCreationLock = Any()
