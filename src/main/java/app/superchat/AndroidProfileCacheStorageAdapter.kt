/*
 * Keeps per-profile message-cache namespaces as directories under the app files directory and runs
 * a crash-resumable purge over conflicting namespaces and, optionally, a legacy unscoped cache
 * file. execute routes commands: Create and Open check a namespace's manifest and return a handle
 * whose lambdas read or replace the payload under the adapter's lock. Purge steps move a barrier
 * through Fenced, Closed, Quarantined, Purging and Purged; each step needs the journal at the
 * stage before it and a prior receipt with exactly matching flags. SubmitPurgeReceipt then records
 * Completed and acknowledgeAuthoritativePurge records Acknowledged. recover finishes an
 * interrupted commit, scanInventory checks the whole tree against authoritative lists, and each
 * durable write goes through a temp-file-then-rename helper.
 */
package app.superchat

import android.content.Context

import app.superchat.messaging.server.LegacyUnscopedProfileState
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageInventory
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.ProfileStorageNamespaceManifest
import app.superchat.messaging.server.ProfileStoragePurgeBarrier
import app.superchat.messaging.server.ProfileStoragePurgeReceipt
import app.superchat.messaging.server.ProfileStoragePurgeStep

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.max

/**
 * Holds no in-memory state beyond the root directory and config: every answer is rebuilt from
 * files on each call. The lock is this instance, so two adapters over the same directory do not
 * exclude each other.
 */
internal class AndroidProfileCacheStorageAdapter
    private constructor(
        private val filesDir: File,
        private val config: AndroidProfileCacheStorageConfig,
    ) {
        // Only the application context's files directory is read; the context itself is not
        // stored.
        constructor(
            context: Context,
            config: AndroidProfileCacheStorageConfig = AndroidProfileCacheStorageConfig(),
        ) : this(context.applicationContext.filesDir, config)

        // Builds a config from the enabled flag alone and takes the root directory as given.
        internal constructor(
            filesDir: File,
            enabled: Boolean,
        ) : this(filesDir, AndroidProfileCacheStorageConfig(enabled))

        // priorReceipt must be null for Create, Open and SubmitPurgeReceipt. For purge steps it
        // carries the receipt returned by the previous step, and its flags must match that step's
        // expectations exactly.
        @Synchronized
        fun execute(
            command: ProfileStorageAdapterCommand,
            priorReceipt: ProfileStoragePurgeReceipt? = null,
        ): AndroidProfileCacheStorageResult {
            // The config check comes first, so even a Denied command reports Disabled while the
            // adapter is turned off.
            if (!config.enabled) return AndroidProfileCacheStorageResult.Disabled
            return when (command) {
                ProfileStorageAdapterCommand.Disabled -> AndroidProfileCacheStorageResult.Disabled
                ProfileStorageAdapterCommand.Denied -> AndroidProfileCacheStorageResult.Denied
                is ProfileStorageAdapterCommand.Create -> open(command.namespace, true, priorReceipt)
                is ProfileStorageAdapterCommand.Open -> open(command.namespace, false, priorReceipt)
                is ProfileStorageAdapterCommand.ExecutePurgeStep ->
                    purge(command.barrier, command.step, priorReceipt)
                is ProfileStorageAdapterCommand.SubmitPurgeReceipt ->
                    complete(command.receipt, priorReceipt)
            }
        }

        // Finishes a commit cut short between moving or deleting files and writing the next stage
        // file. A Closed journal whose quarantine holds a matching marker is advanced to
        // Quarantined. A Purging journal has its quarantine deleted and is advanced to Purged. Any
        // other stage is reported as it stands.
        @Synchronized
        fun recover(barrier: ProfileStoragePurgeBarrier): AndroidProfileCacheStorageResult {
            if (!config.enabled) {
                return AndroidProfileCacheStorageResult.Disabled
            }
            if (!isMessageCacheBarrier(barrier)) {
                return AndroidProfileCacheStorageResult.Denied
            }
            val initialStage =
                when (val journal = readJournal(barrier)) {
                    // A missing journal means no purge began for this barrier, so there is nothing
                    // to resume.
                    PurgeJournalRead.Corrupt, PurgeJournalRead.Missing -> return AndroidProfileCacheStorageResult.Denied
                    is PurgeJournalRead.Valid -> journal.stage
                }
            // The elvis applies to the whole when: a null from either recovery helper turns into
            // Denied.
            val stage =
                when (initialStage) {
                    DurablePurgeStage.Closed -> recoverQuarantineCommit(barrier)
                    DurablePurgeStage.Purging -> recoverPurgeCommit(barrier)
                    else -> initialStage
                } ?: return AndroidProfileCacheStorageResult.Denied
            return toResult(stage, barrier)
        }

        // Takes the lock with a synchronized block; because the block is inline, the early return
        // leaves the function. The call is idempotent: an already Acknowledged journal returns
        // true without writing. A Purged journal that has not been Completed returns false, so
        // SubmitPurgeReceipt must succeed first.
        fun acknowledgeAuthoritativePurge(receipt: ProfileStoragePurgeReceipt): Boolean =
            synchronized(this) {
                if (!config.enabled ||
                    !isMessageCacheBarrier(receipt.barrier) ||
                    !isExactly(receipt, writersFenced = true, handlesClosed = true, quarantineCompleted = true, purgeCompleted = true)
                ) {
                    return false
                }
                when (val journal = readJournal(receipt.barrier)) {
                    is PurgeJournalRead.Valid ->
                        when (journal.stage) {
                            DurablePurgeStage.Completed -> persistStage(receipt.barrier, DurablePurgeStage.Acknowledged)
                            DurablePurgeStage.Acknowledged -> true
                            else -> false
                        }
                    PurgeJournalRead.Corrupt, PurgeJournalRead.Missing -> false
                }
            }

        // Walks the storage, journal, quarantine and block roots and the legacy path, and denies
        // the whole scan on the first unexpected entry instead of skipping it. Every namespace,
        // journal, quarantine and fence found on disk must map to exactly one entry in the
        // authoritative lists. Authoritative entries with nothing on disk are allowed.
        @Synchronized
        fun scanInventory(
            authoritativeNamespaces: List<ProfileStorageNamespace>,
            authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
        ): AndroidProfileCacheInventoryResult {
            if (!config.enabled) return AndroidProfileCacheInventoryResult.Disabled
            if (authoritativeNamespaces.size > MaximumInventoryNamespaces ||
                authoritativeBarriers.size > MaximumInventoryBarriers
            ) {
                return AndroidProfileCacheInventoryResult.Denied
            }
            if (authoritativeNamespaces.any { !isMessageCacheNamespace(it) } ||
                authoritativeBarriers.any { !isMessageCacheBarrier(it) }
            ) {
                return AndroidProfileCacheInventoryResult.Denied
            }
            // Equal entries produce the same key, so a key set smaller than its list means the
            // caller passed duplicates, which are denied.
            val authoritativeNamespaceKeys = authoritativeNamespaces.map(::storageKey).toSet()
            val authoritativeBarrierKeys = authoritativeBarriers.map(::storageKey).toSet()
            if (authoritativeNamespaceKeys.size != authoritativeNamespaces.size ||
                authoritativeBarrierKeys.size != authoritativeBarriers.size
            ) {
                return AndroidProfileCacheInventoryResult.Denied
            }
            // Each helper returns null or false on the first mismatch, and any one of them denies
            // the result.
            val namespaces =
                scanActiveNamespaces(authoritativeNamespaces) ?: return AndroidProfileCacheInventoryResult.Denied
            val journals = scanJournals(authoritativeBarriers) ?: return AndroidProfileCacheInventoryResult.Denied
            if (!scanQuarantines(authoritativeBarriers)) return AndroidProfileCacheInventoryResult.Denied
            if (!scanBlockMarkers(authoritativeNamespaces, authoritativeBarriers)) {
                return AndroidProfileCacheInventoryResult.Denied
            }
            val legacy = scanLegacyState() ?: return AndroidProfileCacheInventoryResult.Denied
            // At most one purge may still be awaiting acknowledgement.
            val pendingJournals = journals.filterValues { it != DurablePurgeStage.Acknowledged }
            if (pendingJournals.size > 1) return AndroidProfileCacheInventoryResult.Denied
            val pending = pendingJournals.keys.singleOrNull()
            // With no namespaces on disk the highest generation is 0; the MAX_VALUE guard stops
            // the +1 below from overflowing to a negative number.
            val activeHighest = namespaces.maxOfOrNull { it.generation } ?: 0L
            if (activeHighest == Long.MAX_VALUE) return AndroidProfileCacheInventoryResult.Denied
            // Takes the larger of one past the highest active generation and the highest
            // nextGeneration of any journaled barrier, including acknowledged ones, with a floor
            // of 1. Example: active generations 3 and 5 and one barrier with nextGeneration 4 give
            // max(1, max(6, 4)) = 6. An empty tree gives 1.
            val nextGeneration =
                max(
                    1L,
                    max(activeHighest + 1, journals.keys.maxOfOrNull { it.nextGeneration } ?: 1L),
                )
            return AndroidProfileCacheInventoryResult.Ready(
                ProfileStorageInventory(
                    manifests = namespaces.map(::ProfileStorageNamespaceManifest),
                    legacyUnscopedState = legacy,
                    nextGeneration = nextGeneration,
                    pendingPurge = pending,
                ),
            )
        }

        // Refused while any fence marker exists for the namespace, so a namespace named in a
        // persisted fence cannot be reopened or recreated. Because the directory name hashes the
        // exact manifest, a namespace with a different scope, capability set or generation
        // resolves to another directory.
        private fun open(
            namespace: ProfileStorageNamespace,
            creating: Boolean,
            priorReceipt: ProfileStoragePurgeReceipt?,
        ): AndroidProfileCacheStorageResult {
            if (priorReceipt != null || !isMessageCacheNamespace(namespace)) {
                return AndroidProfileCacheStorageResult.Denied
            }
            if (isBlocked(namespace)) return AndroidProfileCacheStorageResult.Denied
            val directory = namespaceDirectory(namespace)
            val manifestFile = File(directory, ManifestFileName)
            val manifest = canonicalManifest(namespace)
            if (creating) {
                // A leftover directory, even a half-created one, blocks Create. mkdirs also
                // creates the storage root and the profile directory.
                if (directory.exists() || !directory.mkdirs()) return AndroidProfileCacheStorageResult.Denied
                // If the manifest cannot be written, the fresh directory is removed so a later
                // Create can retry.
                if (!writeAtomically(manifestFile, manifest.toByteArray(Charsets.UTF_8))) {
                    directory.deleteRecursively()
                    return AndroidProfileCacheStorageResult.Denied
                }
            } else if (!manifestFile.isFile || runCatching { manifestFile.readText(Charsets.UTF_8) }.getOrNull() != manifest) {
                return AndroidProfileCacheStorageResult.Denied
            }
            // The handle's lambdas lock this same adapter, so payload I/O is serialized with purge
            // steps. Each call checks the fence again, so a handle obtained before FenceWriters
            // throws once the fence exists.
            return AndroidProfileCacheStorageResult.Opened(
                AndroidProfileCacheHandle(
                    readPayload = { synchronized(this) { readPayload(namespace) } },
                    replacePayload = { payload -> synchronized(this) { replacePayload(namespace, payload) } },
                ),
            )
        }

        // When the journal already records some stage other than the one this step needs, the call
        // usually returns progress for that stage instead of redoing work, so retries hand back
        // the current receipt. A step runs only when the journal is at the stage just before it
        // and the prior receipt's flags match that stage exactly.
        private fun purge(
            barrier: ProfileStoragePurgeBarrier,
            step: ProfileStoragePurgeStep,
            priorReceipt: ProfileStoragePurgeReceipt?,
        ): AndroidProfileCacheStorageResult {
            // A receipt issued for a different barrier is refused before the journal is read.
            if (!isMessageCacheBarrier(barrier) || !validPriorReceipt(barrier, priorReceipt)) {
                return AndroidProfileCacheStorageResult.Denied
            }
            val journal = readJournal(barrier)
            // A missing journal is allowed here only for FenceWriters, which is the step that
            // creates it.
            if (journal == PurgeJournalRead.Corrupt) return AndroidProfileCacheStorageResult.Denied
            val current = (journal as? PurgeJournalRead.Valid)?.stage
            return when (step) {
                ProfileStoragePurgeStep.FenceWriters -> {
                    if (current != null) return toResult(current, barrier)
                    // Fence markers are written before the Fenced stage file. After a crash
                    // between the two, a retry finds the markers already matching and completes.
                    if (priorReceipt != null || !persistFences(barrier)) {
                        return AndroidProfileCacheStorageResult.Denied
                    }
                    if (persistStage(barrier, DurablePurgeStage.Fenced)) {
                        toResult(DurablePurgeStage.Fenced, barrier)
                    } else {
                        AndroidProfileCacheStorageResult.Denied
                    }
                }
                ProfileStoragePurgeStep.CloseHandles -> {
                    if (current != DurablePurgeStage.Fenced) {
                        if (current != null) return toResult(current, barrier)
                        return AndroidProfileCacheStorageResult.Denied
                    }
                    // No file handle is touched here: open handles already fail on their next call
                    // because the markers exist. The step re-checks that every marker still
                    // matches this barrier and then records Closed.
                    if (priorReceipt == null || !isExactly(priorReceipt, writersFenced = true) || !persistFences(barrier) || !persistStage(barrier, DurablePurgeStage.Closed)) {
                        AndroidProfileCacheStorageResult.Denied
                    } else {
                        toResult(DurablePurgeStage.Closed, barrier)
                    }
                }
                ProfileStoragePurgeStep.Quarantine -> {
                    if (current != DurablePurgeStage.Closed) {
                        if (current != null) return toResult(current, barrier)
                        return AndroidProfileCacheStorageResult.Denied
                    }
                    // The files are moved first and the stage is recorded second. After a crash in
                    // between, the journal is at Closed with a finished quarantine, which recover
                    // or a repeated Quarantine call accepts.
                    if (priorReceipt == null ||
                        !isExactly(priorReceipt, writersFenced = true, handlesClosed = true) ||
                        !quarantine(barrier) ||
                        !persistStage(barrier, DurablePurgeStage.Quarantined)
                    ) {
                        AndroidProfileCacheStorageResult.Denied
                    } else {
                        toResult(DurablePurgeStage.Quarantined, barrier)
                    }
                }
                // Purging is written before anything is deleted, so a crash during deletion leaves
                // a stage that recover or a repeated call resumes. A Purging journal produces the
                // same receipt as Quarantined, so the same receipt check passes on a retry.
                ProfileStoragePurgeStep.Purge -> {
                    if (current == DurablePurgeStage.Purged || current == DurablePurgeStage.Completed) {
                        return toResult(current, barrier)
                    }
                    if (current !in setOf(DurablePurgeStage.Quarantined, DurablePurgeStage.Purging)) {
                        return AndroidProfileCacheStorageResult.Denied
                    }
                    if (priorReceipt == null ||
                        !isExactly(
                            priorReceipt,
                            writersFenced = true,
                            handlesClosed = true,
                            quarantineCompleted = true,
                        ) ||
                        !persistStage(barrier, DurablePurgeStage.Purging) ||
                        !purgeQuarantine(barrier) ||
                        !persistStage(barrier, DurablePurgeStage.Purged)
                    ) {
                        AndroidProfileCacheStorageResult.Denied
                    } else {
                        toResult(DurablePurgeStage.Purged, barrier)
                    }
                }
            }
        }

        // Needs a receipt with all four flags set and a journal at Purged or Completed. Purged is
        // advanced to Completed; Completed returns PurgeComplete without writing; Acknowledged and
        // earlier stages are denied.
        private fun complete(
            receipt: ProfileStoragePurgeReceipt,
            priorReceipt: ProfileStoragePurgeReceipt?,
        ): AndroidProfileCacheStorageResult {
            if (priorReceipt != null ||
                !isMessageCacheBarrier(receipt.barrier) ||
                !isExactly(receipt, writersFenced = true, handlesClosed = true, quarantineCompleted = true, purgeCompleted = true)
            ) {
                return AndroidProfileCacheStorageResult.Denied
            }
            val journal = readJournal(receipt.barrier) as? PurgeJournalRead.Valid
                ?: return AndroidProfileCacheStorageResult.Denied
            if (journal.stage !in setOf(DurablePurgeStage.Purged, DurablePurgeStage.Completed)) {
                return AndroidProfileCacheStorageResult.Denied
            }
            if (journal.stage == DurablePurgeStage.Purged && !persistStage(receipt.barrier, DurablePurgeStage.Completed)) {
                return AndroidProfileCacheStorageResult.Denied
            }
            return AndroidProfileCacheStorageResult.PurgeComplete
        }

        // Throws IllegalStateException once the namespace is fenced. A missing, oversized or
        // unreadable payload returns null. The size is checked both before and after reading,
        // because the file can change between the length check and the read.
        private fun readPayload(namespace: ProfileStorageNamespace): ByteArray? {
            if (isBlocked(namespace)) error(NamespaceClosedError)
            val payload = File(namespaceDirectory(namespace), PayloadFileName)
            return if (!payload.isFile ||
                payload.length() !in 0L..MaximumPayloadBytes.toLong()
            ) {
                null
            } else {
                runCatching { payload.readBytes() }.getOrNull()?.takeIf { it.size <= MaximumPayloadBytes }
            }
        }

        // Returns false for an oversized payload or a manifest that no longer matches. The
        // manifest check stops a namespace that was moved into quarantine from being silently
        // recreated, since writeAtomically would create the parent directories again.
        private fun replacePayload(
            namespace: ProfileStorageNamespace,
            payload: ByteArray,
        ): Boolean {
            if (isBlocked(namespace)) error(NamespaceClosedError)
            if (payload.size > MaximumPayloadBytes) return false
            val directory = namespaceDirectory(namespace)
            val manifest = File(directory, ManifestFileName)
            if (!manifest.isFile || manifest.readText(Charsets.UTF_8) != canonicalManifest(namespace)) {
                return false
            }
            return writeAtomically(File(directory, PayloadFileName), payload)
        }

        // An existing staging directory is treated as a quarantine that already finished: success
        // needs a matching marker, no remaining source directories, and no legacy file when one
        // was requested. Otherwise every source is validated before anything moves, and any
        // mismatch removes the still-empty staging directory.
        private fun quarantine(barrier: ProfileStoragePurgeBarrier): Boolean {
            val staging = quarantineDirectory(barrier)
            if (staging.exists()) {
                return quarantineMarkerMatches(barrier) &&
                    barrier.conflictingNamespaces.none { namespaceDirectory(it).exists() } &&
                    (!barrier.purgeLegacyUnscopedState || !File(filesDir, LegacyCacheRelativePath).exists())
            }
            if (!staging.mkdirs()) return false
            val moves = mutableListOf<Pair<File, File>>()
            for (namespace in barrier.conflictingNamespaces) {
                val source = namespaceDirectory(namespace)
                if (!source.isDirectory ||
                    !File(source, ManifestFileName).isFile ||
                    runCatching { File(source, ManifestFileName).readText(Charsets.UTF_8) }.getOrNull() != canonicalManifest(namespace)
                ) {
                    staging.deleteRecursively()
                    return false
                }
                // Each namespace is moved under its storage key, so two distinct namespaces never
                // collide inside the staging directory.
                moves += source to File(staging, storageKey(namespace))
            }
            if (barrier.purgeLegacyUnscopedState) {
                val legacy = File(filesDir, LegacyCacheRelativePath)
                if (!legacy.isFile) {
                    staging.deleteRecursively()
                    return false
                }
                moves += legacy to File(staging, LegacyCacheQuarantineName)
            }
            // Moves already done are rolled back in reverse order if any later step fails.
            val completed = mutableListOf<Pair<File, File>>()
            for ((source, target) in moves) {
                target.parentFile?.mkdirs()
                // Refusing an existing target prevents overwriting. A namespace listed twice
                // passes validation but fails here on its second move, which rolls back the first.
                if (target.exists() || !source.renameTo(target)) {
                    for ((completedSource, completedTarget) in completed.asReversed()) {
                        completedTarget.renameTo(completedSource)
                    }
                    staging.deleteRecursively()
                    return false
                }
                completed += source to target
            }
            // The marker is written last, so its presence means every move finished. If the marker
            // write fails, the moves are undone in reverse and the staging directory is removed.
            return writeAtomically(
                File(staging, QuarantineMarkerFileName),
                canonicalManifest(barrier).toByteArray(Charsets.UTF_8),
            ) || run {
                for ((source, target) in completed.asReversed()) target.renameTo(source)
                staging.deleteRecursively()
                false
            }
        }

        // A missing staging directory counts as already purged, so a retry after a full deletion
        // succeeds. Deletion requires the marker to match this barrier, so a quarantine holding
        // other content is left alone. Success also requires the directory to be gone afterwards.
        private fun purgeQuarantine(barrier: ProfileStoragePurgeBarrier): Boolean {
            val staging = quarantineDirectory(barrier)
            if (!staging.exists()) return true
            val marker = File(staging, QuarantineMarkerFileName)
            if (!marker.isFile || runCatching { marker.readText(Charsets.UTF_8) }.getOrNull() != canonicalManifest(barrier)) {
                return false
            }
            return staging.deleteRecursively() && !staging.exists()
        }

        // The expected layout is storage root, then profile id, then storage key. Each directory
        // must match exactly one authoritative namespace with the same principal id and key, and
        // its canonical path must equal the computed one. Only the manifest and an optional
        // payload of at most the maximum size may be inside. Limits are 16 profiles and 8
        // namespaces per profile.
        private fun scanActiveNamespaces(
            authoritativeNamespaces: List<ProfileStorageNamespace>,
        ): List<ProfileStorageNamespace>? {
            val profileRoots = boundedDirectChildren(File(filesDir, StorageRootName), MaximumInventoryProfiles) ?: return null
            val namespaces = mutableListOf<ProfileStorageNamespace>()
            for (profileRoot in profileRoots) {
                if (!profileRoot.isDirectory || !ProfileId.matches(profileRoot.name)) return null
                val namespaceDirectories =
                    boundedDirectChildren(profileRoot, MaximumNamespacesPerProfile) ?: return null
                for (namespaceDirectory in namespaceDirectories) {
                    if (!namespaceDirectory.isDirectory) return null
                    val authoritative =
                        authoritativeNamespaces
                            .filter {
                                it.binding.scope.principalId == profileRoot.name &&
                                    namespaceDirectory.name == storageKey(it)
                            }
                            .singleOrNull()
                            ?.takeIf {
                                // namespaceDirectory can throw for a bad profile id; runCatching
                                // turns that into a mismatch and a denied scan.
                                runCatching { namespaceDirectory(it).canonicalFile == namespaceDirectory.canonicalFile }
                                    .getOrDefault(false)
                            } ?: return null
                    val children = boundedDirectChildren(namespaceDirectory, MaximumNamespaceFiles) ?: return null
                    if (children.any { it.name !in AllowedNamespaceFiles || !it.isFile }) return null
                    val manifest = File(namespaceDirectory, ManifestFileName)
                    if (!manifest.isFile ||
                        runCatching { manifest.readText(Charsets.UTF_8) }.getOrNull() != canonicalManifest(authoritative)
                    ) {
                        return null
                    }
                    val payload = File(namespaceDirectory, PayloadFileName)
                    if (payload.exists() &&
                        (!payload.isFile || payload.length() !in 0L..MaximumPayloadBytes.toLong())
                    ) {
                        return null
                    }
                    namespaces += authoritative
                }
            }
            return namespaces
        }

        // Each journal directory name must be a 64-character lowercase hex key belonging to
        // exactly one authoritative barrier, and its journal must read as Valid. An empty
        // directory reads as Missing and is denied as well.
        private fun scanJournals(
            authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
        ): Map<ProfileStoragePurgeBarrier, DurablePurgeStage>? {
            val journals = boundedDirectChildren(File(filesDir, JournalRootName), MaximumInventoryBarriers) ?: return null
            val records = mutableMapOf<ProfileStoragePurgeBarrier, DurablePurgeStage>()
            for (journal in journals) {
                if (!journal.isDirectory || !Sha256.matches(journal.name)) return null
                val barrier = authoritativeBarriers.filter { storageKey(it) == journal.name }.singleOrNull() ?: return null
                val stage = (readJournal(barrier) as? PurgeJournalRead.Valid)?.stage ?: return null
                records[barrier] = stage
            }
            return records
        }

        // A quarantine directory is acceptable only while its barrier's journal is at Closed,
        // Quarantined or Purging and its marker matches. Closed covers a crash after the marker
        // was written but before the Quarantined stage file.
        private fun scanQuarantines(
            authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
        ): Boolean {
            val quarantines =
                boundedDirectChildren(File(filesDir, QuarantineRootName), MaximumInventoryBarriers) ?: return false
            if (quarantines.isEmpty()) return true
            return quarantines.all { quarantine ->
                quarantine.isDirectory &&
                    Sha256.matches(quarantine.name) &&
                    authoritativeBarriers.filter { storageKey(it) == quarantine.name }.singleOrNull()?.let { barrier ->
                        (readJournal(barrier) as? PurgeJournalRead.Valid)?.stage in
                            setOf(DurablePurgeStage.Closed, DurablePurgeStage.Quarantined, DurablePurgeStage.Purging) &&
                            quarantineMarkerMatches(barrier)
                    } == true
            }
        }

        // The expected layout is block root, then profile id, then key plus the fence suffix. An
        // empty profile directory is denied, and the running total across all profiles may not
        // exceed 128. Each marker must belong to one authoritative namespace and match the fence
        // text of some authoritative barrier that lists that namespace and has a valid journal.
        private fun scanBlockMarkers(
            authoritativeNamespaces: List<ProfileStorageNamespace>,
            authoritativeBarriers: List<ProfileStoragePurgeBarrier>,
        ): Boolean {
            val profileRoots =
                boundedDirectChildren(File(filesDir, BlockRootName), MaximumInventoryProfiles) ?: return false
            var markers = 0
            for (profileRoot in profileRoots) {
                if (!profileRoot.isDirectory || !ProfileId.matches(profileRoot.name)) return false
                val fences = boundedDirectChildren(profileRoot, MaximumFenceMarkers) ?: return false
                if (fences.isEmpty()) return false
                markers += fences.size
                if (markers > MaximumFenceMarkers) return false
                for (marker in fences) {
                    if (!marker.isFile || !marker.name.endsWith(FenceSuffix)) return false
                    val namespace =
                        authoritativeNamespaces.filter {
                            it.binding.scope.principalId == profileRoot.name &&
                                marker.name == storageKey(it) + FenceSuffix
                        }.singleOrNull() ?: return false
                    val contents = runCatching { marker.readText(Charsets.UTF_8) }.getOrNull() ?: return false
                    val valid =
                        authoritativeBarriers.any { barrier ->
                            namespace in barrier.conflictingNamespaces &&
                                readJournal(barrier) is PurgeJournalRead.Valid &&
                                contents == blockManifest(namespace, barrier)
                        }
                    if (!valid) return false
                }
            }
            return true
        }

        // Null means something exists at the legacy path but is not acceptable; scanInventory
        // turns that into Denied.
        private fun scanLegacyState(): LegacyUnscopedProfileState? {
            val file = File(filesDir, LegacyCacheRelativePath)
            return when {
                !file.exists() -> LegacyUnscopedProfileState.Absent
                // The legacy file counts as present only if it is a regular file reached by its
                // own path inside the canonical files directory and is at most 16_777_216 bytes,
                // which is 16 MiB. Anything else at that path denies the scan.
                file.isFile &&
                    runCatching { file.canonicalFile == File(filesDir.canonicalFile, LegacyCacheRelativePath) }.getOrDefault(false) &&
                    file.length() in 0L..MaximumLegacyCacheBytes ->
                    LegacyUnscopedProfileState.Present
                else -> null
            }
        }

        // Lists a directory's entries and returns null when the path is not a directory, is not
        // its name inside its canonical parent, has more than maximum entries, or holds an entry whose
        // canonical path is not directly inside it. This rejects links such as symbolic links at
        // either level. A missing directory counts as empty.
        private fun boundedDirectChildren(
            directory: File,
            maximum: Int,
        ): List<File>? {
            if (!directory.exists()) return emptyList()
            if (!directory.isDirectory) return null
            val canonical = runCatching { directory.canonicalFile }.getOrNull() ?: return null
            // Example: for files/x, the canonical path must equal the canonical files directory
            // plus x. If x is a symbolic link, its canonical path resolves elsewhere and the
            // listing is refused.
            if (canonical != runCatching { File(directory.absoluteFile.parentFile?.canonicalFile, directory.name) }.getOrNull()) return null
            // Sorting by canonical path gives each scan a stable order, independent of the order
            // listFiles returns.
            val children = directory.listFiles()?.sortedBy { it.canonicalPath } ?: return null
            if (children.size > maximum) return null
            return children.takeIf {
                it.all { child ->
                    runCatching {
                        child.canonicalFile == File(canonical, child.name)
                    }.getOrDefault(false)
                }
            }
        }

        // For each namespace, a marker with the same text counts as written, a marker with other
        // text or a non-file entry fails, and a missing marker is written. all stops at the first
        // failure and leaves earlier markers in place, which a retry then accepts. Because the
        // text includes the barrier key, a namespace already fenced by another barrier fails here.
        private fun persistFences(barrier: ProfileStoragePurgeBarrier): Boolean =
            barrier.conflictingNamespaces.all { namespace ->
                val marker = blockMarker(namespace)
                val manifest = blockManifest(namespace, barrier)
                when {
                    marker.isFile ->
                        runCatching { marker.readText(Charsets.UTF_8) }.getOrNull() == manifest
                    marker.exists() -> false
                    else -> writeAtomically(marker, manifest.toByteArray(Charsets.UTF_8))
                }
            }

        // Any entry at the marker path blocks the namespace, whatever its contents. No code in
        // this class deletes a marker.
        private fun isBlocked(namespace: ProfileStorageNamespace): Boolean = blockMarker(namespace).exists()

        // Example path: files/profile-storage-blocks-v1/<profileId>/cache-g3-<24 hex>.fence.
        private fun blockMarker(namespace: ProfileStorageNamespace): File =
            File(
                File(File(filesDir, BlockRootName), namespace.binding.scope.principalId),
                storageKey(namespace) + FenceSuffix,
            )

        // Binds the marker to both the barrier key and the hash of the namespace's full manifest,
        // so readJournal and scanBlockMarkers can tie each marker to one barrier.
        private fun blockManifest(
            namespace: ProfileStorageNamespace,
            barrier: ProfileStoragePurgeBarrier,
        ): String =
            listOf(
                "schema=android-profile-cache-fence-v1",
                "barrierSha256=${storageKey(barrier)}",
                "namespaceSha256=${sha256(canonicalManifest(namespace))}",
                "profileId=${namespace.binding.scope.principalId}",
                "generation=${namespace.generation}",
            ).joinToString("\n", postfix = "\n")

        // Idempotent: an existing stage file with identical text returns true without writing.
        // Different text, or a non-file entry at the path, returns false.
        private fun persistStage(
            barrier: ProfileStoragePurgeBarrier,
            stage: DurablePurgeStage,
        ): Boolean {
            val file = File(journalDirectory(barrier), stage.fileName)
            val contents = stageManifest(barrier, stage)
            if (file.isFile) {
                return runCatching { file.readText(Charsets.UTF_8) }.getOrNull() == contents
            }
            return !file.exists() && writeAtomically(file, contents.toByteArray(Charsets.UTF_8))
        }

        // Missing means the directory is absent or holds no stage files. Corrupt covers unknown
        // entries, gaps, altered stage text, missing or altered fences, a quarantine still present
        // at Purged or later, and a Quarantined stage without a matching marker. Example: files
        // 01, 02 and 04 give stages Fenced, Closed and Purging, but the expected list is Fenced,
        // Closed, Quarantined and Purging, so the journal is Corrupt.
        private fun readJournal(barrier: ProfileStoragePurgeBarrier): PurgeJournalRead {
            val directory = journalDirectory(barrier)
            if (!directory.exists()) return PurgeJournalRead.Missing
            if (!directory.isDirectory) return PurgeJournalRead.Corrupt
            val children = directory.listFiles() ?: return PurgeJournalRead.Corrupt
            // Leftover .tmp files are tolerated because writeAtomically can leave one behind after
            // a crash.
            val knownStateFiles = DurablePurgeStage.entries.associateBy { it.fileName }
            if (children.any {
                    !(
                        (it.isFile && it.name in knownStateFiles) ||
                            (it.isFile && it.name.endsWith(".tmp"))
                        )
                }
            ) {
                return PurgeJournalRead.Corrupt
            }
            val stages = DurablePurgeStage.entries.filter { File(directory, it.fileName).isFile }
            if (stages.isEmpty()) return PurgeJournalRead.Missing
            val highest = stages.maxBy { it.order }
            // Every stage up to the highest one must be present, with no gaps.
            if (DurablePurgeStage.entries.filter { it.order <= highest.order } != stages) {
                return PurgeJournalRead.Corrupt
            }
            val exactStages =
                stages.all { stage ->
                    runCatching { File(directory, stage.fileName).readText(Charsets.UTF_8) }
                        .getOrNull() == stageManifest(barrier, stage)
                }
            if (!exactStages) return PurgeJournalRead.Corrupt
            // Fences are checked on every read, so a journal stays valid only while all of its
            // markers are intact.
            val fencesPresent =
                barrier.conflictingNamespaces.all { namespace ->
                    blockMarker(namespace).let {
                        it.isFile && runCatching { it.readText(Charsets.UTF_8) }.getOrNull() == blockManifest(namespace, barrier)
                    }
                }
            if (!fencesPresent) return PurgeJournalRead.Corrupt
            if ((highest.order >= DurablePurgeStage.Purged.order && quarantineDirectory(barrier).exists()) ||
                (highest == DurablePurgeStage.Quarantined && !quarantineMarkerMatches(barrier))
            ) {
                return PurgeJournalRead.Corrupt
            }
            return PurgeJournalRead.Valid(highest)
        }

        // No quarantine directory means the moves never happened or were rolled back, so the stage
        // stays Closed. A quarantine without a matching marker, or a failed stage write, yields
        // null.
        private fun recoverQuarantineCommit(barrier: ProfileStoragePurgeBarrier): DurablePurgeStage? =
            when {
                !quarantineDirectory(barrier).exists() -> DurablePurgeStage.Closed
                quarantineMarkerMatches(barrier) && persistStage(barrier, DurablePurgeStage.Quarantined) ->
                    DurablePurgeStage.Quarantined
                else -> null
            }

        // purgeQuarantine returns true when the staging directory is already gone, so a crash
        // after deletion but before the Purged file still advances to Purged.
        private fun recoverPurgeCommit(barrier: ProfileStoragePurgeBarrier): DurablePurgeStage? =
            when {
                purgeQuarantine(barrier) && persistStage(barrier, DurablePurgeStage.Purged) -> DurablePurgeStage.Purged
                else -> null
            }

        // An unreadable marker becomes null and therefore does not match.
        private fun quarantineMarkerMatches(barrier: ProfileStoragePurgeBarrier): Boolean {
            val marker = File(quarantineDirectory(barrier), QuarantineMarkerFileName)
            return marker.isFile &&
                runCatching { marker.readText(Charsets.UTF_8) }.getOrNull() == canonicalManifest(barrier)
        }

        // Path: files/profile-storage-journal-v1/<64 hex barrier key>.
        private fun journalDirectory(barrier: ProfileStoragePurgeBarrier): File = File(File(filesDir, JournalRootName), storageKey(barrier))

        // Includes the barrier manifest and four flags taken from the stage order. Example for
        // Closed (order 2): writersFenced=true, handlesClosed=true, quarantineCompleted=false,
        // purgeCompleted=false. Purging (order 4) has quarantineCompleted true and purgeCompleted
        // false.
        private fun stageManifest(
            barrier: ProfileStoragePurgeBarrier,
            stage: DurablePurgeStage,
        ): String =
            buildString {
                append(canonicalManifest(barrier))
                append("barrierSha256=")
                append(storageKey(barrier))
                append('\n')
                append("stage=")
                append(stage.name)
                append('\n')
                append("writersFenced=")
                append(stage.order >= DurablePurgeStage.Fenced.order)
                append('\n')
                append("handlesClosed=")
                append(stage.order >= DurablePurgeStage.Closed.order)
                append('\n')
                append("quarantineCompleted=")
                append(stage.order >= DurablePurgeStage.Quarantined.order)
                append('\n')
                append("purgeCompleted=")
                append(stage.order >= DurablePurgeStage.Purged.order)
                append('\n')
            }

        // Completed and Acknowledged both report PurgeComplete. Other stages become a receipt with
        // the same flags stageManifest writes; for example, Quarantined and Purging both give
        // three true flags and purgeCompleted false.
        private fun toResult(
            stage: DurablePurgeStage,
            barrier: ProfileStoragePurgeBarrier,
        ): AndroidProfileCacheStorageResult =
            if (stage in setOf(DurablePurgeStage.Completed, DurablePurgeStage.Acknowledged)) {
                AndroidProfileCacheStorageResult.PurgeComplete
            } else {
                progress(
                    barrier,
                    writersFenced = stage.order >= DurablePurgeStage.Fenced.order,
                    handlesClosed = stage.order >= DurablePurgeStage.Closed.order,
                    quarantineCompleted = stage.order >= DurablePurgeStage.Quarantined.order,
                    purgeCompleted = stage.order >= DurablePurgeStage.Purged.order,
                )
            }

        // Writes the bytes to a sibling "<name>.tmp", syncs the file, then deletes the target and
        // renames the temp into place. Any exception, including one thrown by this code, deletes
        // the temp and becomes false through getOrDefault.
        private fun writeAtomically(
            target: File,
            bytes: ByteArray,
        ): Boolean =
            runCatching {
                target.parentFile?.mkdirs()
                val temporary = File(target.parentFile, "${target.name}.tmp")
                if (temporary.exists() && !temporary.delete()) return@runCatching false
                try {
                    FileOutputStream(temporary).use { output ->
                        output.write(bytes)
                        output.fd.sync()
                    }
                    // Retry the replace a bounded number of times.
                    repeat(8) {
                        // The attempt is retried only if the target still exists after a failed
                        // delete. return@repeat moves on to the next of the eight attempts.
                        if (target.exists() && !target.delete() && target.exists()) return@repeat
                        if (!temporary.renameTo(target)) return@repeat
                        if (temporary.exists()) temporary.delete()
                        return@runCatching true
                    }
                    if (temporary.exists()) temporary.delete()
                    false
                } catch (error: Throwable) {
                    if (temporary.exists()) temporary.delete()
                    throw error
                }
            }.getOrDefault(false)

        // Throws IllegalStateException for a principal id that does not match "prn_" followed by
        // 22 to 64 letters, digits, underscores or hyphens. That happens before a path is built,
        // so ids such as "../x" never become a path segment.
        private fun namespaceDirectory(namespace: ProfileStorageNamespace): File {
            val profileId = namespace.binding.scope.principalId
            if (!ProfileId.matches(profileId)) error(ProfileIdInvalidError)
            return File(File(File(filesDir, StorageRootName), profileId), storageKey(namespace))
        }

        private fun quarantineDirectory(barrier: ProfileStoragePurgeBarrier): File = File(File(filesDir, QuarantineRootName), storageKey(barrier))

        // A null receipt passes here; each step decides separately whether it needs a receipt.
        private fun validPriorReceipt(
            barrier: ProfileStoragePurgeBarrier,
            receipt: ProfileStoragePurgeReceipt?,
        ): Boolean = receipt == null || receipt.barrier == barrier

        private fun progress(
            barrier: ProfileStoragePurgeBarrier,
            writersFenced: Boolean,
            handlesClosed: Boolean,
            quarantineCompleted: Boolean,
            purgeCompleted: Boolean,
        ) = AndroidProfileCacheStorageResult.PurgeProgress(
            ProfileStoragePurgeReceipt(
                barrier = barrier,
                writersFenced = writersFenced,
                handlesClosed = handlesClosed,
                quarantineCompleted = quarantineCompleted,
                purgeCompleted = purgeCompleted,
            ),
        )

        // Every flag must equal its argument, and omitted arguments default to false. For example,
        // isExactly(r, writersFenced = true) rejects a receipt that also has handlesClosed set.
        private fun isExactly(
            receipt: ProfileStoragePurgeReceipt,
            writersFenced: Boolean = false,
            handlesClosed: Boolean = false,
            quarantineCompleted: Boolean = false,
            purgeCompleted: Boolean = false,
        ): Boolean =
            receipt.writersFenced == writersFenced &&
                receipt.handlesClosed == handlesClosed &&
                receipt.quarantineCompleted == quarantineCompleted &&
                receipt.purgeCompleted == purgeCompleted

        // The generation must be positive, so namespaces with generation 0 or a negative
        // generation are refused everywhere.
        private fun isMessageCacheNamespace(namespace: ProfileStorageNamespace): Boolean =
            namespace.generation > 0 &&
                namespace.binding.resource == ProfileScopedResource.MESSAGE_CACHE

        // A barrier with no conflicting namespaces passes, because all over an empty list is true.
        private fun isMessageCacheBarrier(barrier: ProfileStoragePurgeBarrier): Boolean =
            barrier.requestedBinding.resource == ProfileScopedResource.MESSAGE_CACHE &&
                barrier.conflictingNamespaces.all { isMessageCacheNamespace(it) }

        // Example: generation 3 gives "cache-g3-" followed by the first 24 hex characters (96
        // bits) of the manifest's SHA-256.
        private fun storageKey(namespace: ProfileStorageNamespace): String =
            "cache-g${namespace.generation}-${sha256(canonicalManifest(namespace)).take(24)}"

        // One key=value line per field with a trailing newline. Capabilities are sorted, so their
        // order does not change the text, the key or the directory.
        private fun canonicalManifest(namespace: ProfileStorageNamespace): String {
            val scope = namespace.binding.scope
            return listOf(
                "schema=android-profile-cache-v1",
                "resource=${namespace.binding.resource.name}",
                "profileId=${scope.principalId}",
                "tenantId=${scope.tenantId}",
                "spaceId=${scope.spaceId}",
                "product=${scope.product.name}",
                "edition=${scope.edition.name}",
                "deploymentId=${scope.deploymentId}",
                "policyRevision=${scope.policyRevision}",
                "membershipRevision=${scope.membershipRevision}",
                "capabilities=${scope.capabilities.sorted().joinToString(",")}",
                "generation=${namespace.generation}",
            ).joinToString("\n", postfix = "\n")
        }

        // Covers a hash of the requested binding, the next generation, the legacy flag, and a
        // block per conflicting namespace. The namespace blocks are sorted by manifest text, so
        // the order of the conflicting list does not change the barrier key.
        private fun canonicalManifest(barrier: ProfileStoragePurgeBarrier): String {
            val requester = barrier.requestedBinding.scope
            val requested =
                listOf(
                    "resource=${barrier.requestedBinding.resource.name}",
                    "profileId=${requester.principalId}",
                    "tenantId=${requester.tenantId}",
                    "spaceId=${requester.spaceId}",
                    "product=${requester.product.name}",
                    "edition=${requester.edition.name}",
                    "deploymentId=${requester.deploymentId}",
                    "policyRevision=${requester.policyRevision}",
                    "membershipRevision=${requester.membershipRevision}",
                    "capabilities=${requester.capabilities.sorted().joinToString(",")}",
                ).joinToString("\n", postfix = "\n")
            return buildString {
                append("schema=android-profile-cache-purge-v2\n")
                append("requestedProfileId=")
                append(requester.principalId)
                append('\n')
                append("requestedBindingSha256=")
                append(sha256(requested))
                append('\n')
                append("nextGeneration=")
                append(barrier.nextGeneration)
                append('\n')
                append("purgeLegacy=")
                append(barrier.purgeLegacyUnscopedState)
                append('\n')
            barrier.conflictingNamespaces
                .map(::canonicalManifest)
                .sorted()
                .forEach { scoped ->
                    val fields = scoped.lineSequence().map { it.substringBefore('=') to it.substringAfter('=') }.toMap()
                    append("namespaceProfileId=")
                    append(fields.getValue("profileId"))
                    append('\n')
                    append("namespaceGeneration=")
                    append(fields.getValue("generation"))
                    append('\n')
                    append("namespaceSha256=")
                    append(sha256(scoped))
                    append('\n')
                }
            }
        }

        // The full 64-character digest, which is the form the Sha256 pattern checks for in the
        // journal and quarantine scans.
        private fun storageKey(barrier: ProfileStoragePurgeBarrier): String = sha256(canonicalManifest(barrier))

        // Formats each byte as two lowercase hex digits, giving 64 characters for SHA-256.
        private fun sha256(value: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        // Root names sit directly under the files directory. The limits bound every directory
        // listing and file read during scans.
        private companion object {
            internal const val StorageRootName = "profile-storage-v1"

            internal const val BlockRootName = "profile-storage-blocks-v1"

            internal const val JournalRootName = "profile-storage-journal-v1"

            internal const val QuarantineRootName = "profile-storage-quarantine-v1"

            internal const val LegacyCacheRelativePath = "messaging/cache-v1.json"

            internal const val LegacyCacheQuarantineName = "legacy-cache-v1.json"

            internal const val ManifestFileName = "namespace.manifest"

            internal const val PayloadFileName = "cache.bin"

            internal const val QuarantineMarkerFileName = "purge.manifest"

            internal const val FenceSuffix = ".fence"

            internal const val MaximumInventoryNamespaces = 128

            internal const val MaximumInventoryProfiles = 16

            internal const val MaximumInventoryBarriers = 16

            internal const val MaximumNamespacesPerProfile = 8

            internal const val MaximumFenceMarkers = 128

            /**
             * A namespace directory may hold only the manifest and the payload.
             */
            internal const val MaximumNamespaceFiles = 2

            /**
             * 2_097_152 bytes is 2 MiB, the cap on both reading and writing payloads.
             */
            internal const val MaximumPayloadBytes = 2_097_152

            internal const val MaximumLegacyCacheBytes = 16_777_216L

            internal const val NamespaceClosedError = "profile_cache_namespace_closed"

            internal const val ProfileIdInvalidError = "profile_cache_profile_id_invalid"

            val ProfileId = Regex("^prn_[A-Za-z0-9_-]{22,64}$")
            val Sha256 = Regex("^[0-9a-f]{64}$")
            val AllowedNamespaceFiles = setOf(ManifestFileName, PayloadFileName)
        }

        // Distinguishes a journal that was never started (Missing) from one that exists but fails
        // a check (Corrupt); recover, complete and the scans refuse both.
        private sealed interface PurgeJournalRead {
            data class Valid(val stage: DurablePurgeStage) : PurgeJournalRead

            data object Missing : PurgeJournalRead

            data object Corrupt : PurgeJournalRead
        }

        // Declared in ascending order; readJournal compares filtered entries against the stages
        // present, so the declaration order must match the order values. The numeric file prefixes
        // follow the same order.
        private enum class DurablePurgeStage(val order: Int, val fileName: String) {
            Fenced(1, "01-fenced.state"),
            Closed(2, "02-closed.state"),
            Quarantined(3, "03-quarantined.state"),
            Purging(4, "04-purging.state"),
            Purged(5, "05-purged.state"),
            Completed(6, "06-completed.state"),
            Acknowledged(7, "07-acknowledged.state"),
        }
    }
