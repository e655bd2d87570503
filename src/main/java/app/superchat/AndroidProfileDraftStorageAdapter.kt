/*
 * Provides encrypted per-profile draft storage. create, open and purge are delegated to the
 * session vault storage adapter with a draft-specific blob layout, and its results are translated
 * into draft results. The public constructor wires in an Android Keystore wrapping key through
 * profileDraftWrappingKey, while the internal one takes a directory, a flag and a key directly. An
 * opened vault handle is wrapped in AndroidProfileDraftPersistence before it reaches callers.
 */
package app.superchat

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier

import java.io.File
import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidProfileDraftStorageAdapter private constructor(
    private val storage: AndroidProfileSessionVaultStorageAdapter,
) {
    /**
     * Uses the application context's filesDir and passes the key function by reference, so the
     * Keystore is only touched when the vault adapter invokes the provider.
     */
    constructor(
        context: Context,
        config: AndroidProfileDraftStorageConfig = AndroidProfileDraftStorageConfig(),
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            filesDir = context.applicationContext.filesDir,
            keyProvider = ::profileDraftWrappingKey,
            config = AndroidProfileSessionVaultStorageConfig(config.enabled),
            layout = DraftLayout,
        ),
    )

    /**
     * Skips the Keystore entirely, because the given key is returned on every provider call.
     */
    internal constructor(
        filesDir: File,
        enabled: Boolean,
        wrappingKey: SecretKey,
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            filesDir = filesDir,
            keyProvider = { wrappingKey },
            config = AndroidProfileSessionVaultStorageConfig(enabled),
            layout = DraftLayout,
        ),
    )

    fun create(namespace: ProfileStorageNamespace): AndroidProfileDraftStorageResult =
        storage.create(namespace).toDraftResult()

    fun open(namespace: ProfileStorageNamespace): AndroidProfileDraftStorageResult =
        storage.open(namespace).toDraftResult()

    fun purge(barrier: ProfileStoragePurgeBarrier): AndroidProfileDraftStorageResult =
        storage.purge(barrier).toDraftResult()

    /**
     * The when has no else branch, so any new vault result variant must be mapped here before this
     * compiles.
     */
    private fun AndroidProfileSessionVaultStorageResult.toDraftResult(): AndroidProfileDraftStorageResult =
        when (this) {
            AndroidProfileSessionVaultStorageResult.Disabled -> AndroidProfileDraftStorageResult.Disabled
            AndroidProfileSessionVaultStorageResult.Denied -> AndroidProfileDraftStorageResult.Denied
            AndroidProfileSessionVaultStorageResult.Purged -> AndroidProfileDraftStorageResult.Purged
            is AndroidProfileSessionVaultStorageResult.Opened -> {
                AndroidProfileDraftStorageResult.Opened(
                    AndroidProfileDraftPersistence(handle),
                )
            }
        }

    /**
     * Both constructors pass this one layout, so drafts from either constructor share the same
     * resource and directory names.
     */
    private companion object {
        /**
         * maximumPlaintextBytes is 1_048_576 bytes, which is 1024 × 1024, or 1 MiB.
         */
        private val DraftLayout = AndroidEncryptedProfileBlobLayout(
            resource = ProfileScopedResource.DRAFTS,
            bindingDomain = "superchat.profile.drafts.v1",
            storageRootName = "profile-drafts-v1",
            blockRootName = "profile-drafts-blocks-v1",
            quarantineRootName = "profile-drafts-quarantine-v1",
            journalRootName = "profile-drafts-journal-v1",
            maximumPlaintextBytes = 1_048_576,
        )
    }
}

/**
 * Returns the Keystore key stored under the alias, or else generates an AES-256 GCM key with no
 * padding and no user authentication. Android Keystore keeps the new key under that alias, so
 * later calls find it. The lock only serialises callers within this process, which stops two
 * threads from both generating a key at once.
 */
internal fun profileDraftWrappingKey(): SecretKey = synchronized(ProfileDraftKeyCreationLock) {
    val keyStore = KeyStore.getInstance(ProfileDraftAndroidKeyStore).apply { load(null) }
    (keyStore.getKey(ProfileDraftKeyAlias, null) as? SecretKey)
        ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfileDraftAndroidKeyStore)
            .apply {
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
