package app.superchat

import android.content.Context

import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier

import java.io.File

import javax.crypto.SecretKey

/**
 * Delegates all storage work to the session-vault adapter with the draft layout, then maps its
 * results into draft results.
 */
class AndroidProfileDraftStorageAdapter private constructor(
    private val storage: AndroidProfileSessionVaultStorageAdapter,
) {
    constructor(
        context: Context,
        config: AndroidProfileDraftStorageConfig = AndroidProfileDraftStorageConfig(),
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            rootDirectory = context.applicationContext.filesDir,
            keyProvider = ::profileDraftWrappingKey,
            config = AndroidProfileSessionVaultStorageConfig(config.enabled),
            layout = DraftLayout,
        ),
    )

    /**
     * For callers inside this module: a given directory and a fixed key replace
     * profileDraftWrappingKey.
     */
    internal constructor(
        filesDir: File,
        enabled: Boolean,
        wrappingKey: SecretKey,
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            rootDirectory = filesDir,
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
     * This when is an expression with no else branch, so a new vault result type fails to compile
     * until it is mapped here.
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

    private companion object {
        /**
         * maximumValueBytes is 1_048_576 bytes, which is 1024 × 1024, or 1 MiB.
         */
        private val DraftLayout = AndroidEncryptedProfileBlobLayout(
            resource = ProfileScopedResource.DRAFTS,
            preferencesName = "superchat.profile.drafts.v1",
            manifestAlias = "profile-drafts-v1",
            blockAlias = "profile-drafts-blocks-v1",
            quarantineAlias = "profile-drafts-quarantine-v1",
            journalAlias = "profile-drafts-journal-v1",
            maximumValueBytes = 1_048_576,
        )
    }
}
