/*
 * Creates, opens and purges a profile's encrypted message outbox by handing each call to a session
 * vault storage adapter configured with an outbox-specific layout. Each public method passes its
 * argument straight through and converts the vault result into the outbox result type. An opened
 * vault handle is wrapped in an outbox persistence object. The wrapping key comes from the
 * Keystore helper or, through the internal constructor, from the caller.
 */
package app.superchat

import android.content.Context
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier
import java.io.File
import javax.crypto.SecretKey

internal class AndroidProfileMessageOutboxStorageAdapter private constructor(
    private val storage: AndroidProfileSessionVaultStorageAdapter,
) {
    /**
     * Only the application context's files directory is kept, not the passed context. The key is
     * passed as a provider function rather than a key, so building the adapter does not itself
     * touch the Keystore.
     */
    constructor(
        context: Context,
        config: AndroidProfileMessageOutboxStorageConfig = AndroidProfileMessageOutboxStorageConfig(),
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            filesDir = context.applicationContext.filesDir,
            keyProvider = ::profileOutboxWrappingKey,
            config = AndroidProfileSessionVaultStorageConfig(enabled = config.enabled),
            layout = OutboxLayout,
        ),
    )

    /**
     * Lets the caller choose the directory and a fixed key, which the lambda returns on every
     * request, bypassing the Keystore helper.
     */
    internal constructor(
        filesDir: File,
        enabled: Boolean,
        wrappingKey: SecretKey,
    ) : this(
        AndroidProfileSessionVaultStorageAdapter(
            filesDir = filesDir,
            keyProvider = { wrappingKey },
            config = AndroidProfileSessionVaultStorageConfig(enabled = enabled),
            layout = OutboxLayout,
        ),
    )

    fun create(namespace: ProfileStorageNamespace): AndroidProfileMessageOutboxStorageResult {
        return storage.create(namespace).toOutboxResult()
    }

    fun open(namespace: ProfileStorageNamespace): AndroidProfileMessageOutboxStorageResult {
        return storage.open(namespace).toOutboxResult()
    }

    fun purge(barrier: ProfileStoragePurgeBarrier): AndroidProfileMessageOutboxStorageResult {
        return storage.purge(barrier).toOutboxResult()
    }

    /**
     * A when expression with no else must be exhaustive, so a new vault result case stops
     * compilation here until it is mapped.
     */
    private fun AndroidProfileSessionVaultStorageResult.toOutboxResult(): AndroidProfileMessageOutboxStorageResult {
        return when (this) {
            AndroidProfileSessionVaultStorageResult.Disabled -> AndroidProfileMessageOutboxStorageResult.Disabled
            AndroidProfileSessionVaultStorageResult.Denied -> AndroidProfileMessageOutboxStorageResult.Denied
            is AndroidProfileSessionVaultStorageResult.Opened -> AndroidProfileMessageOutboxStorageResult.Opened(
                persistence = AndroidProfileMessageOutboxPersistence(handle),
            )

            AndroidProfileSessionVaultStorageResult.Purged -> AndroidProfileMessageOutboxStorageResult.Purged
        }
    }

    private companion object {
        /**
         * Fixed settings for the vault adapter: the outbox resource tag, a binding domain, four
         * root directory names and a plaintext cap of 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        val OutboxLayout = AndroidEncryptedProfileBlobLayout(
            resource = ProfileScopedResource.MESSAGE_OUTBOX,
            bindingDomain = "superchat.profile.message.outbox.v1",
            storageRootName = "profile-message-outbox-v1",
            blockRootName = "profile-message-outbox-blocks-v1",
            quarantineRootName = "profile-message-outbox-quarantine-v1",
            journalRootName = "profile-message-outbox-journal-v1",
            maximumPlaintextBytes = 2 * 1024 * 1024,
        )
    }
}
