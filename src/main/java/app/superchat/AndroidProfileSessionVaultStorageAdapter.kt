/*
 * Keeps a per-profile session blob encrypted in the app's files directory, one directory per
 * scoped namespace, named by the SHA-256 of that namespace's length-prefixed binding. create or
 * open checks the binding file, settles any interrupted write, and returns a handle whose read,
 * replace and clear call back into this adapter under its own lock. purge is a resumable journal:
 * it writes block files that close the conflicting namespaces, moves their directories into a
 * quarantine, deletes it, then records completion, so a repeat call after a crash finishes or
 * confirms the same purge. New files are written to a temporary name and synced before being
 * renamed into place.
 */
package app.superchat

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStoragePurgeBarrier
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Keystore alias of the wrapping key; with a different alias a fresh key would be generated, and
 * existing envelopes would no longer open, so open would return Denied.
 */
private const val ProfileSessionKeyAlias = "superchat.profile.session.wrap.v1"
private const val ProfileSessionAndroidKeyStore = "AndroidKeyStore"
/**
 * Guards the look-up-or-generate step so two threads cannot each generate a key under the alias.
 */
private val ProfileSessionKeyCreationLock = Any()

// Loads the AES-GCM wrapping key from the Android keystore, creating it on first use.
private fun profileSessionWrappingKey(): SecretKey {
    return synchronized(ProfileSessionKeyCreationLock) {
        // The AndroidKeyStore provider is loaded with a null parameter before use; getKey returns
        // null when no key exists yet, which falls through to generation.
        val keyStore = KeyStore.getInstance(ProfileSessionAndroidKeyStore).apply { load(null) }
        (keyStore.getKey(ProfileSessionKeyAlias, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ProfileSessionAndroidKeyStore).apply {
                // A 256-bit AES key for GCM with no padding; randomized encryption means the
                // keystore picks each IV, and no user authentication is needed to use it.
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
 * Lowercase hex of the SHA-256 digest: 32 bytes give 64 characters, each byte masked to 0..255 and
 * printed as two digits, so byte -1 becomes "ff".
 */
private fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

/**
 * The primary constructor lets the root directory, a key supplier called on each crypto operation,
 * the switch and the file layout all be injected.
 */
internal class AndroidProfileSessionVaultStorageAdapter internal constructor(
    private val filesDir: File,
    private val keyProvider: () -> SecretKey,
    private val config: AndroidProfileSessionVaultStorageConfig,
    private val layout: AndroidEncryptedProfileBlobLayout,
) {
    /**
     * Uses the application context's files directory and the keystore wrapping key; the default
     * config is disabled, so every call returns Disabled until enabled is set.
     */
    constructor(
        context: Context,
        config: AndroidProfileSessionVaultStorageConfig = AndroidProfileSessionVaultStorageConfig(),
    ) : this(
        context.applicationContext.filesDir,
        ::profileSessionWrappingKey,
        config,
        SessionVaultLayout,
    )

    /**
     * Uses one fixed key instead of the keystore and builds the config from the given flag.
     */
    internal constructor(
        filesDir: File,
        enabled: Boolean,
        wrappingKey: SecretKey,
    ) : this(
        filesDir = filesDir,
        keyProvider = { wrappingKey },
        config = AndroidProfileSessionVaultStorageConfig(enabled),
        layout = SessionVaultLayout,
    )

    /**
     * Denied if the namespace directory already exists, so each namespace can be created only
     * once.
     */
    @Synchronized
    fun create(namespace: ProfileStorageNamespace): AndroidProfileSessionVaultStorageResult =
        open(namespace, create = true)

    /**
     * Requires an existing binding file whose content matches this namespace's binding.
     */
    @Synchronized
    fun open(namespace: ProfileStorageNamespace): AndroidProfileSessionVaultStorageResult =
        open(namespace, create = false)

    @Synchronized
    fun purge(barrier: ProfileStoragePurgeBarrier): AndroidProfileSessionVaultStorageResult {
        if (!config.enabled) return AndroidProfileSessionVaultStorageResult.Disabled
        if (!barrier.isValidVaultBarrier()) return AndroidProfileSessionVaultStorageResult.Denied
        // The barrier key names both the journal and the quarantine directory, so repeated calls
        // with the same barrier find the same state.
        val barrierKey = barrier.storageKey()
        val journal = journalDirectory(barrierKey)
        val quarantined = File(journal, QuarantinedStateFileName)
        val completed = File(journal, CompletedStateFileName)
        val expected = barrierKey.toByteArray(StandardCharsets.US_ASCII)
        // A completed marker means the purge already ran; this branch only verifies that its
        // result still holds and never redoes work, returning Purged when every namespace
        // directory is gone, each block file names this barrier and the quarantine is deleted.
        if (completed.exists()) {
            if (!completed.stateMatches(expected)) return AndroidProfileSessionVaultStorageResult.Denied
            barrier.conflictingNamespaces.forEach { namespace ->
                if (!namespaceDirectory(namespace).exists() && blockMatches(namespace, barrierKey)) return@forEach
                return AndroidProfileSessionVaultStorageResult.Denied
            }
            if (!quarantineDirectory(barrierKey).exists()) return AndroidProfileSessionVaultStorageResult.Purged
            return AndroidProfileSessionVaultStorageResult.Denied
        }
        // Block files go first so isBlocked closes the namespaces, and any handle already open
        // throws on its next call, before their directories are moved.
        if (!barrier.persistBlocks(barrierKey)) return AndroidProfileSessionVaultStorageResult.Denied
        val quarantine = quarantineDirectory(barrierKey)
        // A quarantined marker means the moves finished in an earlier call; resume only if it
        // names this barrier and no namespace directory has reappeared.
        if (quarantined.exists()) {
            if (!quarantined.stateMatches(expected) ||
                barrier.conflictingNamespaces.any { namespaceDirectory(it).exists() }
            ) {
                return AndroidProfileSessionVaultStorageResult.Denied
            }
        } else {
            // The marker is written only after every directory has moved, so a crash in between
            // leaves no marker and moveToQuarantine resumes the remaining moves.
            if (!barrier.moveToQuarantine(quarantine, barrierKey) ||
                !quarantined.writeAtomically(expected)
            ) return AndroidProfileSessionVaultStorageResult.Denied
        }
        // Deletion counts only if the directory is really gone afterwards.
        if (quarantine.exists() && (!quarantine.deleteRecursively() || quarantine.exists())) {
            return AndroidProfileSessionVaultStorageResult.Denied
        }
        // Written last, so it exists only once the quarantine has been deleted.
        if (!completed.writeAtomically(expected)) return AndroidProfileSessionVaultStorageResult.Denied
        return AndroidProfileSessionVaultStorageResult.Purged
    }

    private fun open(
        namespace: ProfileStorageNamespace,
        create: Boolean,
    ): AndroidProfileSessionVaultStorageResult {
        if (!config.enabled) return AndroidProfileSessionVaultStorageResult.Disabled
        // A namespace for another resource, with generation <= 0, or with an empty, overlong or
        // control-character field has no binding and is refused.
        val binding = namespace.canonicalBinding()
            ?: return AndroidProfileSessionVaultStorageResult.Denied
        // A namespace blocked by any purge can no longer be opened or created.
        if (namespace.isBlocked()) return AndroidProfileSessionVaultStorageResult.Denied
        val directory = namespaceDirectory(namespace)
        val bindingFile = File(directory, BindingFileName)
        // The binding file holds the 64 ASCII hex characters of the binding's SHA-256, not the
        // binding itself.
        val expectedBinding = binding.sha256Hex().toByteArray(StandardCharsets.US_ASCII)
        if (create) {
            // create needs a fresh directory: an existing one, even an empty one, gives Denied.
            if (directory.exists() || !directory.mkdirs()) return AndroidProfileSessionVaultStorageResult.Denied
            if (!bindingFile.writeAtomically(expectedBinding)) return AndroidProfileSessionVaultStorageResult.Denied
        } else if (!bindingFile.stateMatches(expectedBinding)) {
            return AndroidProfileSessionVaultStorageResult.Denied
        }
        // Any half-finished replace is settled before a handle is issued; an unreadable current
        // envelope denies the open.
        if (!namespace.recoverAtomicEnvelope(binding, keyProvider())) {
            return AndroidProfileSessionVaultStorageResult.Denied
        }
        // Inside these lambdas this is the adapter, the same monitor the @Synchronized methods
        // use, so handle calls never interleave with open or purge.
        return AndroidProfileSessionVaultStorageResult.Opened(
            AndroidProfileSessionVaultHandle(
                { synchronized(this) { namespace.read() } },
                { synchronized(this) { namespace.replace(it) } },
                { synchronized(this) { namespace.clear() } },
            ),
        )
    }

    /**
     * Rechecks block and binding on every call, so a handle from before a purge throws instead of
     * reading; most failures throw IllegalStateException, a missing binding
     * IllegalArgumentException.
     */
    private fun ProfileStorageNamespace.read(): ByteArray? {
        if (isBlocked()) error(NamespaceClosedError)
        val binding = canonicalBinding() ?: throw IllegalArgumentException(NamespaceInvalidError)
        if (!namespaceMatches(binding)) error(NamespaceInvalidError)
        val key = keyProvider()
        // Recovery runs again here because a replace can be interrupted after the handle was
        // opened.
        if (!recoverAtomicEnvelope(binding, key)) error(VaultCorruptError)
        val file = File(namespaceDirectory(this), EnvelopeFileName)
        // No envelope means nothing was stored yet or it was cleared, returned as null.
        if (!file.exists()) return null
        // Size must lie between 93 bytes and maximumEnvelopeBytes, which is 98,464 with the
        // default 96 KiB limit.
        if (!file.isFile || file.length() !in 93L..maximumEnvelopeBytes()) error(VaultCorruptError)
        // Any failure to open, such as a wrong key or binding, is rethrown as a corruption error
        // with the cause attached.
        return runCatching { MlsVaultEnvelope.open(file.readBytes(), binding, key) }
            .getOrElse { throw IllegalStateException(VaultCorruptError, it) }
            .also { if (it.size > layout.maximumPlaintextBytes) error(VaultCorruptError) }
    }

    /**
     * An oversize plaintext returns false without throwing, while a blocked or mismatched
     * namespace throws; seal gets the same binding that read later passes to open.
     */
    private fun ProfileStorageNamespace.replace(
        plaintext: ByteArray,
    ): Boolean = when {
        isBlocked() -> error(NamespaceClosedError)
        plaintext.size > layout.maximumPlaintextBytes -> false
        else -> {
            val binding = canonicalBinding() ?: throw IllegalArgumentException(NamespaceInvalidError)
            if (!namespaceMatches(binding)) error(NamespaceInvalidError)
            val envelope = MlsVaultEnvelope.seal(plaintext, binding, keyProvider())
            // An envelope over the size bound is refused rather than written, since read would
            // reject it as corrupt.
            envelope.size <= maximumEnvelopeBytes() &&
                namespaceDirectory(this).replaceAtomically(envelope)
        }
    }

    /**
     * Deletes the current, pending and backup envelopes; all stops at the first file it cannot
     * delete, so false may leave later files behind. The binding file stays, so open afterwards
     * succeeds with an empty vault.
     */
    private fun ProfileStorageNamespace.clear(): Boolean {
        if (isBlocked()) error(NamespaceClosedError)
        val expectedBinding = canonicalBinding()
            ?: throw IllegalArgumentException(NamespaceInvalidError)
        if (!namespaceMatches(expectedBinding)) error(NamespaceInvalidError)
        return listOf(EnvelopeFileName, PendingEnvelopeFileName, BackupEnvelopeFileName).all {
            val file = File(namespaceDirectory(this@clear), it)
            !file.exists() || (file.isFile && file.delete())
        }
    }

    // Finishes an interrupted replace: keeps a valid current envelope, otherwise promotes a valid pending or backup one.
    private fun ProfileStorageNamespace.recoverAtomicEnvelope(
        binding: ByteArray,
        key: SecretKey,
    ): Boolean {
        val directory = namespaceDirectory(this)
        val envelope = File(directory, EnvelopeFileName)
        val pending = File(directory, PendingEnvelopeFileName)
        val backup = File(directory, BackupEnvelopeFileName)
        // A current envelope must itself be valid; it is never replaced by the backup, and
        // leftover pending and backup files are deleted.
        if (envelope.exists()) {
            if (!envelope.validEnvelope(binding, key)) return false
            if (pending.exists() && (!pending.isFile || !pending.delete())) return false
            return !backup.exists() || (backup.isFile && backup.delete())
        }
        // Pending is preferred because it holds the newer write: a crash after current became
        // backup but before pending was renamed leaves both, and pending is promoted. If neither
        // is valid, success only when neither exists, the empty state.
        val recoverable = when {
            pending.exists() && pending.validEnvelope(binding, key) -> pending
            backup.exists() && backup.validEnvelope(binding, key) -> backup
            else -> return !pending.exists() && !backup.exists()
        }
        if (!recoverable.renameTo(envelope)) return false
        // Whichever file was not promoted is stale and must be removed.
        val stale = if (recoverable == pending) backup else pending
        return !stale.exists() || (stale.isFile && stale.delete())
    }

    /**
     * Order keeps a valid envelope on disk at each step: pending is written and synced, the old
     * current becomes backup, pending becomes current, then backup is removed; if the last rename
     * fails the backup is moved back. Exceptions give false.
     */
    private fun File.replaceAtomically(envelope: ByteArray): Boolean = runCatching {
        val pending = File(this, PendingEnvelopeFileName)
        val backup = File(this, BackupEnvelopeFileName)
        val current = File(this, EnvelopeFileName)
        if (pending.exists() && !pending.delete()) return@runCatching false
        FileOutputStream(pending).use {
            it.write(envelope)
            it.fd.sync()
        }
        if (backup.exists() && !backup.delete()) return@runCatching false
        if (current.exists() && !current.renameTo(backup)) return@runCatching false
        if (!pending.renameTo(current)) {
            if (backup.exists()) backup.renameTo(current)
            return@runCatching false
        }
        !backup.exists() || backup.delete()
    }.getOrDefault(false)

    /**
     * Valid only if it is a regular file within the size bounds, opens with this binding and key,
     * and decrypts to no more than the plaintext limit.
     */
    private fun File.validEnvelope(binding: ByteArray, key: SecretKey): Boolean {
        if (!isFile || length() !in 93L..maximumEnvelopeBytes()) return false
        return runCatching {
            val plaintext = MlsVaultEnvelope.open(readBytes(), binding, key)
            try {
                plaintext.size <= layout.maximumPlaintextBytes
            } finally {
                // The decrypted bytes are only checked for size, so they are zeroed before the
                // array is dropped.
                plaintext.fill(0)
            }
        }.getOrDefault(false)
    }

    private fun ProfileStoragePurgeBarrier.moveToQuarantine(
        quarantine: File,
        barrierKey: String,
    ): Boolean {
        // The quarantine directory carries a barrier file; a reused directory must name the same
        // barrier.
        if (quarantine.exists()) {
            if (!quarantine.isDirectory ||
                !File(quarantine, BarrierFileName)
                    .stateMatches(barrierKey.toByteArray(StandardCharsets.US_ASCII))
            ) return false
        } else if (!quarantine.mkdirs() ||
            !File(quarantine, BarrierFileName)
                .writeAtomically(barrierKey.toByteArray(StandardCharsets.US_ASCII))
        ) return false
        return conflictingNamespaces.all {
            val source = namespaceDirectory(it)
            val target = File(quarantine, it.storageKey())
            val expectedBinding = it.canonicalBinding() ?: return@all false
            // A directory at both source and target cannot be settled by a move, so the purge
            // fails.
            if (source.exists() && target.exists()) return@all false
            // Only a directory whose binding file matches is moved.
            if (source.exists()) return@all it.namespaceMatches(expectedBinding) && source.renameTo(target)
            // With no source, the namespace must already sit in quarantine with a matching binding
            // file, as after a crash mid-move; a namespace that was never created therefore fails
            // the purge.
            target.isDirectory &&
                File(target, BindingFileName).stateMatches(expectedBinding.sha256Hex().toByteArray(StandardCharsets.US_ASCII))
        }
    }

    private fun ProfileStoragePurgeBarrier.persistBlocks(barrierKey: String): Boolean {
        if (conflictingNamespaces.isEmpty()) return true
        return conflictingNamespaces.all {
            val blockFile = blockFile(it)
            val expected = barrierKey.toByteArray(StandardCharsets.US_ASCII)
            // An existing block file must name this barrier; one left by a different barrier makes
            // this purge fail.
            if (blockFile.exists()) blockFile.stateMatches(expected) else blockFile.writeAtomically(expected)
        }
    }

    private fun blockMatches(namespace: ProfileStorageNamespace, barrierKey: String): Boolean =
        blockFile(namespace).stateMatches(barrierKey.toByteArray(StandardCharsets.US_ASCII))

    /**
     * Only the block file's existence counts, whichever barrier wrote it.
     */
    private fun ProfileStorageNamespace.isBlocked(): Boolean =
        blockFile(this).exists()

    private fun ProfileStorageNamespace.namespaceMatches(binding: ByteArray): Boolean =
        File(namespaceDirectory(this), BindingFileName)
            .stateMatches(binding.sha256Hex().toByteArray(StandardCharsets.US_ASCII))

    /**
     * Length is compared first so a wrong-sized file is rejected without reading; read errors
     * count as no match.
     */
    private fun File.stateMatches(expected: ByteArray): Boolean =
        isFile && length() == expected.size.toLong() &&
            runCatching { readBytes().contentEquals(expected) }.getOrDefault(false)

    /**
     * Writes to name.tmp, syncs, then renames. An existing target is never overwritten: the call
     * succeeds only if its bytes already equal value, so rewriting the same marker succeeds. The
     * temp file is removed either way.
     */
    private fun File.writeAtomically(value: ByteArray): Boolean = runCatching {
        // The mkdirs result is not checked; a missing parent shows up as an exception from the
        // output stream, which becomes false.
        parentFile?.mkdirs()
        val pending = File(parentFile, "$name.tmp")
        if (pending.exists() && !pending.delete()) return@runCatching false
        try {
            FileOutputStream(pending).use {
                it.write(value)
                it.fd.sync()
            }
            val result = if (exists()) stateMatches(value) else pending.renameTo(this)
            if (pending.exists()) pending.delete()
            result
        } catch (t: Throwable) {
            if (pending.exists()) pending.delete()
            throw t
        }
    }.getOrDefault(false)

    private fun namespaceDirectory(namespace: ProfileStorageNamespace): File =
        File(File(filesDir, layout.storageRootName), namespace.storageKey())

    /**
     * Blocks live under a separate root, so moving or deleting a namespace directory leaves its
     * block file in place.
     */
    private fun blockFile(namespace: ProfileStorageNamespace): File =
        File(File(filesDir, layout.blockRootName), "${namespace.storageKey()}.blocked")

    /**
     * Throws IllegalArgumentException for a namespace with no binding.
     */
    private fun ProfileStorageNamespace.storageKey(): String =
        (canonicalBinding() ?: throw IllegalArgumentException(NamespaceInvalidError)).sha256Hex()

    // Length-prefixed UTF-8 encoding of every scope field; null when the namespace does not belong to this vault.
    private fun ProfileStorageNamespace.canonicalBinding(): ByteArray? {
        if (generation <= 0 || binding.resource != layout.resource) return null
        val scope = binding.scope
        // Capabilities are sorted before joining so their order does not change the binding, and
        // the layout domain keeps bindings of another layout distinct.
        val fields = listOf(
            layout.bindingDomain,
            binding.resource.name,
            scope.tenantId,
            scope.principalId,
            scope.spaceId,
            scope.product.name,
            scope.edition.name,
            scope.deploymentId,
            scope.policyRevision.toString(),
            scope.membershipRevision.toString(),
            scope.capabilities.sorted().joinToString(","),
            generation.toString(),
        )
        if (fields.any { it.isEmpty() || it.length > MaximumBindingFieldChars || it.any(Char::isISOControl) }) return null
        val output = ByteArrayOutputStream()
        fields.forEach { value ->
            val bytes = value.toByteArray(StandardCharsets.UTF_8)
            // Each field is a 4-byte big-endian length then its UTF-8 bytes, so "abc" becomes 00
            // 00 00 03 61 62 63 and no field boundary is ambiguous.
            output.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
            output.write(bytes)
        }
        return output.toByteArray()
    }

    /**
     * purge runs this before storageKey, which would throw on a namespace without a binding.
     */
    private fun ProfileStoragePurgeBarrier.isValidVaultBarrier(): Boolean =
        requestedBinding.resource == layout.resource && !purgeLegacyUnscopedState && nextGeneration > 0 &&
            conflictingNamespaces.size in 1..MaximumPurgeNamespaces &&
            conflictingNamespaces.distinct().size == conflictingNamespaces.size &&
            conflictingNamespaces.all { it.canonicalBinding() != null }

    /**
     * Fields are joined with NUL characters and the conflict keys sorted, so the same barrier
     * gives the same 64-character key whatever the order of conflictingNamespaces.
     */
    private fun ProfileStoragePurgeBarrier.storageKey(): String {
        val scope = requestedBinding.scope
        val requested = listOf(
            requestedBinding.resource.name,
            scope.tenantId,
            scope.principalId,
            scope.spaceId,
            scope.product.name,
            scope.edition.name,
            scope.deploymentId,
            scope.policyRevision.toString(),
            scope.membershipRevision.toString(),
            scope.capabilities.sorted().joinToString(","),
            nextGeneration.toString(),
        ).joinToString("\u0000")
        val conflicts = conflictingNamespaces.map { it.storageKey() }.sorted()
        return "$requested\u0000${conflicts.joinToString("\u0000")}".toByteArray(StandardCharsets.UTF_8).sha256Hex()
    }

    private fun journalDirectory(barrierKey: String): File =
        File(File(filesDir, layout.journalRootName), barrierKey)

    private fun quarantineDirectory(barrierKey: String): File =
        File(File(filesDir, layout.quarantineRootName), barrierKey)

    /**
     * With the default limit this is 98,304 + 160 = 98,464 bytes.
     */
    private fun maximumEnvelopeBytes(): Long = layout.maximumPlaintextBytes + 160L

    private companion object {
        /**
         * Changing any root name or the binding domain changes where, or under which binding, data
         * is looked for, so existing vaults would no longer open.
         */
        val SessionVaultLayout = AndroidEncryptedProfileBlobLayout(
            resource = ProfileScopedResource.PROFILE_CREDENTIAL_VAULT,
            bindingDomain = "superchat.profile.session.vault.v1",
            storageRootName = "profile-session-vault-v1",
            blockRootName = "profile-session-vault-blocks-v1",
            quarantineRootName = "profile-session-vault-quarantine-v1",
            journalRootName = "profile-session-vault-journal-v1",
            maximumPlaintextBytes = 96 * 1024,
        )
        /**
         * Current, pending and backup envelope names used by replace and recovery, all inside the
         * namespace directory.
         */
        const val EnvelopeFileName = "vault.enc"
        const val PendingEnvelopeFileName = "vault.enc.new"
        const val BackupEnvelopeFileName = "vault.enc.bak"
        const val BindingFileName = "binding.sha256"
        const val BarrierFileName = "barrier.sha256"
        /**
         * Journal markers, each holding the barrier key in ASCII.
         */
        const val QuarantinedStateFileName = "01-quarantined.state"
        const val CompletedStateFileName = "02-completed.state"
        const val MaximumPurgeNamespaces = 16
        const val MaximumBindingFieldChars = 512
        const val NamespaceInvalidError = "profile_session_vault_namespace_invalid"
        const val NamespaceClosedError = "profile_session_vault_namespace_closed"
        const val VaultCorruptError = "profile_session_vault_corrupt"
    }
}
