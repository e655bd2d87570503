/*
 * Keeps one encrypted push-route record per profile under the app's files directory and enforces a
 * generation order on it. persist stores an enabled route, and observe checks that the stored copy
 * matches an expected route. revoke turns the stored route into a revoked one, one generation
 * higher, and purge then removes that revoked route. Each record is sealed with MlsVaultEnvelope
 * in a directory named by a hash of the profile's binding bytes, and it is replaced through
 * pending and backup files that the next read recovers from. A per-profile fence file holds the
 * lowest generation still accepted after a revoke. purge uses a quarantine directory and a
 * completion file, so repeating a call either finishes the earlier work or confirms it.
 */
package app.superchat

import android.content.Context
import app.superchat.messaging.server.ProfilePushRoute
import app.superchat.messaging.server.ProfilePushRouteState
import app.superchat.messaging.server.ProfilePushTeardownPlan
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.SecretKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * keyProvider is invoked once for each record read and once for each record write. The config's
 * enabled flag gates all four public methods, which return Disabled when it is off.
 */
internal class AndroidProfilePushRouteStorageAdapter(
    private val filesDir: File,
    private val keyProvider: () -> SecretKey,
    private val config: AndroidProfilePushRouteStorageConfig,
) {
    /**
     * Takes the files directory from the application context and uses profilePushRouteWrappingKey
     * as the key supplier.
     */
    constructor(
        context: Context,
        config: AndroidProfilePushRouteStorageConfig = AndroidProfilePushRouteStorageConfig(),
    ) : this(context.applicationContext.filesDir, ::profilePushRouteWrappingKey, config)

    /**
     * The supplier built here always returns the same given key. Only the enabled flag of the
     * config is set.
     */
    constructor(
        filesDir: File,
        enabled: Boolean,
        wrappingKey: SecretKey,
    ) : this(filesDir, { wrappingKey }, AndroidProfilePushRouteStorageConfig(enabled))

    /**
     * Decoding is strict, so a stored record or fence with an unknown field fails to decode. Such
     * a record then reads as CorruptRecord, and such a fence as null.
     */
    private val json =
        Json {
            ignoreUnknownKeys = false
            encodeDefaults = true
        }

    /**
     * Calls are synchronized on this instance. Only a PersistExactRoute carrying an enabled route
     * is accepted. Example: after revoking generation 3 (stored revoked record at generation 4,
     * fence minimum 4), persisting enabled generation 3 stops at the fence. Generation 4 replaces
     * the revoked record because it has the same generation and that record is revoked. Generation
     * 5 replaces it because it is higher.
     */
    @Synchronized
    fun persist(command: ProfilePushAdapterCommand): AndroidProfilePushRouteStorageResult {
        if (!config.enabled) return AndroidProfilePushRouteStorageResult.Disabled
        if (command !is ProfilePushAdapterCommand.PersistExactRoute) return AndroidProfilePushRouteStorageResult.Denied
        val route = command.route ?: return AndroidProfilePushRouteStorageResult.Denied
        val record = route.toActiveRecord() ?: return AndroidProfilePushRouteStorageResult.Denied
        // A null fence means the fence file is unreadable or invalid, which blocks the write.
        // NoFence has minimum 0, so any positive generation passes it.
        val fence = readFence(route.profileHandle.value) ?: return AndroidProfilePushRouteStorageResult.Denied
        if (fence != NoFence && record.generation < fence.minimumGeneration) {
            return AndroidProfilePushRouteStorageResult.Denied
        }
        // readRecord yields only null, CorruptRecord or a StoredRoute. The equality branch comes
        // before the type branch, so retrying with the same record returns Persisted without
        // rewriting the file.
        when (val existing = readRecord(route.profileHandle.value)) {
            CorruptRecord -> return AndroidProfilePushRouteStorageResult.Denied
            null -> Unit
            record -> return AndroidProfilePushRouteStorageResult.Persisted
            is StoredRoute -> {
                // A lower stored generation is overwritten. At the same generation only a revoked
                // record may be replaced, so two different enabled records for one generation, for
                // example with different scopes, never replace each other.
                if (
                    existing.generation > record.generation ||
                    (existing.generation == record.generation && existing.state != RevokedState)
                ) {
                    return AndroidProfilePushRouteStorageResult.Denied
                }
            }
        }
        return if (writeRecord(record)) AndroidProfilePushRouteStorageResult.Persisted else AndroidProfilePushRouteStorageResult.Denied
    }

    /**
     * Returns Present only when the stored record equals exactly the record this route maps to, so
     * scope fingerprint, session fence, generation and enabled state must all match. A revoked or
     * differing stored record gives Denied, not Absent.
     */
    @Synchronized
    fun observe(
        route: ProfilePushRoute,
    ): AndroidProfilePushRouteStorageResult {
        if (!config.enabled) return AndroidProfilePushRouteStorageResult.Disabled
        val expected = route.toActiveRecord() ?: return AndroidProfilePushRouteStorageResult.Denied
        val fence = readFence(route.profileHandle.value) ?: return AndroidProfilePushRouteStorageResult.Denied
        if (fence != NoFence && route.generation < fence.minimumGeneration) {
            return AndroidProfilePushRouteStorageResult.Denied
        }
        return when (val actual = readRecord(route.profileHandle.value)) {
            null -> AndroidProfilePushRouteStorageResult.Absent
            CorruptRecord -> AndroidProfilePushRouteStorageResult.Denied
            expected ->
                AndroidProfilePushRouteStorageResult.Present(
                    AndroidProfilePushRouteObservation(
                        generation = expected.generation,
                        state = AndroidProfilePushStoredState.Enabled,
                    ),
                )
            else -> AndroidProfilePushRouteStorageResult.Denied
        }
    }

    /**
     * Needs an existing enabled record at plan.expectedGeneration, or one already revoked by this
     * same plan. The fence is written before the record, so if the record write then fails,
     * persist and observe already refuse generations below plan.nextGeneration. A retry then finds
     * an equal fence and continues.
     */
    @Synchronized
    fun revoke(command: ProfilePushAdapterCommand): AndroidProfilePushRouteStorageResult {
        if (!config.enabled) return AndroidProfilePushRouteStorageResult.Disabled
        val teardown = validTeardown(command) ?: return AndroidProfilePushRouteStorageResult.Denied
        val plan = teardown.plan
        val existing = readRecord(plan.profileHandle.value)
        if (existing == CorruptRecord || existing == null) return AndroidProfilePushRouteStorageResult.Denied
        // The cast holds because the only other results, null and CorruptRecord, were excluded
        // just above.
        val revoked = (existing as StoredRoute).revokedFor(plan) ?: return AndroidProfilePushRouteStorageResult.Denied
        if (!persistFence(plan)) return AndroidProfilePushRouteStorageResult.Denied
        // An already revoked record returns Revoked without being written again.
        if (existing == revoked) return AndroidProfilePushRouteStorageResult.Revoked
        return if (writeRecord(revoked)) AndroidProfilePushRouteStorageResult.Revoked else AndroidProfilePushRouteStorageResult.Denied
    }

    /**
     * Runs in resumable steps: move the route directory into a quarantine directory named by the
     * plan's storage key, delete it, then write a completion file holding that key. Only a record
     * already revoked by this same plan can be purged. The fence file is left in place.
     */
    @Synchronized
    fun purge(command: ProfilePushAdapterCommand): AndroidProfilePushRouteStorageResult {
        if (!config.enabled) return AndroidProfilePushRouteStorageResult.Disabled
        val teardown = validTeardown(command) ?: return AndroidProfilePushRouteStorageResult.Denied
        val plan = teardown.plan
        val journalKey = plan.storageKey()
        val completion = File(File(filesDir, JournalRootName), "$journalKey.completed")
        val completionHash = journalKey.toByteArray(Charsets.US_ASCII)
        val active = routeDirectory(plan.profileHandle.value)
        val quarantine = File(File(filesDir, QuarantineRootName), journalKey)
        // With a completion file present, Purged is reported again only if its content matches and
        // neither directory has reappeared.
        if (completion.exists()) {
            val complete = stateMatches(completion, completionHash) && !active.exists() && !quarantine.exists()
            return if (complete) AndroidProfilePushRouteStorageResult.Purged else AndroidProfilePushRouteStorageResult.Denied
        }
        // This is the first attempt: verify the revoked record, then move its whole directory into
        // quarantine.
        if (active.exists() && !quarantine.exists()) {
            val existing = readRecordAt(active, plan.profileHandle.value)
            if (existing !is StoredRoute || existing.revokedFor(plan) != existing) {
                return AndroidProfilePushRouteStorageResult.Denied
            }
            quarantine.parentFile?.mkdirs()
            if (!active.renameTo(quarantine)) return AndroidProfilePushRouteStorageResult.Denied
        } else if (active.exists() || !quarantine.exists()) {
            // Both directories present, or neither, is refused. The remaining case, quarantine
            // only, is an earlier call that stopped after the move, and it continues below.
            return AndroidProfilePushRouteStorageResult.Denied
        }
        // The binding file moved with the directory, so readRecordAt's binding check still passes
        // for the quarantined copy.
        val quarantined = readRecordAt(quarantine, plan.profileHandle.value)
        if (quarantined !is StoredRoute || quarantined.revokedFor(plan) != quarantined) {
            return AndroidProfilePushRouteStorageResult.Denied
        }
        if (!quarantine.deleteRecursively() || quarantine.exists()) return AndroidProfilePushRouteStorageResult.Denied
        // The completion file is written only after the quarantine directory is gone, so its
        // presence implies the delete finished.
        return if (writeAtomically(completion, completionHash)) {
            AndroidProfilePushRouteStorageResult.Purged
        } else {
            AndroidProfilePushRouteStorageResult.Denied
        }
    }

    /**
     * Returns null for a non-enabled route, a generation of zero or below, or a handle or session
     * fence that fails OpaqueId.
     */
    private fun ProfilePushRoute.toActiveRecord(): StoredRoute? {
        if (state != ProfilePushRouteState.Enabled || generation <= 0) return null
        val record =
            StoredRoute(
                version = CurrentVersion,
                profileHandle = profileHandle.value,
                sessionFence = sessionFence.value,
                generation = generation,
                scopeSha256 = scopeFingerprint(),
                state = EnabledState,
                revokedFromGeneration = null,
            )
        return record.takeIf { it.isValid() }
    }

    /**
     * For an enabled record at plan.expectedGeneration, returns its revoked successor. For a
     * record already revoked by this same plan, returns this unchanged, so callers detect that
     * case by equality. Otherwise returns null. Example: enabled at 3 with plan 3→4 gives a copy
     * at generation 4, revoked, revokedFromGeneration 3, keeping the scope fingerprint.
     */
    private fun StoredRoute.revokedFor(plan: ProfilePushTeardownPlan): StoredRoute? {
        if (!plan.isValid()) return null
        if (
            state == EnabledState &&
            generation == plan.expectedGeneration &&
            profileHandle == plan.profileHandle.value &&
            sessionFence == plan.sessionFence.value
        ) {
            return copy(
                generation = plan.nextGeneration,
                state = RevokedState,
                revokedFromGeneration = plan.expectedGeneration,
            )
        }
        if (
            state == RevokedState &&
            generation == plan.nextGeneration &&
            revokedFromGeneration == plan.expectedGeneration &&
            profileHandle == plan.profileHandle.value &&
            sessionFence == plan.sessionFence.value
        ) {
            return this
        }
        return null
    }

    /**
     * orderedSteps must equal RequiredTeardownOrder element by element, in order; a reordered or
     * shorter list is rejected.
     */
    private fun validTeardown(command: ProfilePushAdapterCommand): ProfilePushAdapterCommand.TeardownAtomically? {
        val teardown = command as? ProfilePushAdapterCommand.TeardownAtomically ?: return null
        if (teardown.orderedSteps != RequiredTeardownOrder || !teardown.plan.isValid()) return null
        return teardown
    }

    /**
     * Keeping expectedGeneration below Long.MAX_VALUE stops expectedGeneration + 1 from
     * overflowing. For example, expected 3 requires next 4, and all three flags must be set.
     */
    private fun ProfilePushTeardownPlan.isValid(): Boolean =
        profileHandle.value.matches(OpaqueId) &&
            sessionFence.value.matches(OpaqueId) &&
            expectedGeneration > 0 &&
            expectedGeneration < Long.MAX_VALUE &&
            nextGeneration == expectedGeneration + 1 &&
            disableRoute &&
            purgePendingEvents &&
            cancelNotifications

    private fun readRecord(profileHandle: String): Any? = readRecordAt(routeDirectory(profileHandle), profileHandle)

    /**
     * Returns null only for a missing directory. Any other defect gives CorruptRecord. Recovery
     * runs first, so pending or backup files left by an interrupted replace are resolved before
     * the envelope is read. The plaintext is zeroed in finally, including on the early returns.
     */
    private fun readRecordAt(directory: File, profileHandle: String): Any? {
        if (!directory.exists()) return null
        if (!directory.isDirectory || !bindingMatches(directory, profileHandle)) return CorruptRecord
        val key = keyProvider()
        if (!directory.recoverEnvelope(profileHandle, key)) return CorruptRecord
        val envelope = File(directory, EnvelopeFileName)
        // Length bounds are checked before reading, so an oversized file is never loaded.
        if (!envelope.isFile || envelope.length() !in 93L..MaximumEnvelopeBytes) return CorruptRecord
        val plaintext =
            runCatching {
                MlsVaultEnvelope.open(envelope.readBytes(), binding(profileHandle), key)
            }.getOrElse { return CorruptRecord }
        try {
            if (plaintext.size > MaximumPlaintextBytes) return CorruptRecord
            return runCatching {
                json.decodeFromString(StoredRoute.serializer(), plaintext.decodeToString())
            }.getOrElse { return CorruptRecord }
                .takeIf { it.isValid() } ?: CorruptRecord
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * A new directory gets its binding file before any envelope. An existing directory whose
     * binding file lacks this handle's hash is refused. Both the plaintext and the sealed bytes
     * are zeroed afterwards.
     */
    private fun writeRecord(record: StoredRoute): Boolean {
        if (!record.isValid()) return false
        val directory = routeDirectory(record.profileHandle)
        val created = !directory.exists()
        if (created) {
            if (!directory.mkdirs()) return false
            if (!writeAtomically(File(directory, BindingFileName), sha256(binding(record.profileHandle)).toByteArray(Charsets.US_ASCII))) {
                directory.deleteRecursively()
                return false
            }
        }
        if (!bindingMatches(directory, record.profileHandle)) return false
        val plaintext = json.encodeToString(StoredRoute.serializer(), record).encodeToByteArray()
        try {
            if (plaintext.size > MaximumPlaintextBytes) return false
            val envelope = MlsVaultEnvelope.seal(plaintext, binding(record.profileHandle), keyProvider())
            try {
                val replaced = directory.replaceAtomically(envelope)
                // A directory created here holds no earlier envelope, so it is removed again.
                if (!replaced && created) directory.deleteRecursively()
                return replaced
            } finally {
                envelope.fill(0)
            }
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Resolves the state left by replaceAtomically. If active is valid, leftover pending and
     * backup files are deleted, which drops an unfinished newer write. If active is missing,
     * pending is preferred over backup. For example, a stop after active became backup but before
     * pending was promoted leaves pending valid, and pending becomes active. An invalid active
     * file is not replaced from backup.
     */
    private fun File.recoverEnvelope(
        profileHandle: String,
        key: SecretKey,
    ): Boolean {
        val active = File(this, EnvelopeFileName)
        val pending = File(this, PendingEnvelopeFileName)
        val backup = File(this, BackupEnvelopeFileName)
        if (active.exists()) {
            if (!active.validEnvelope(profileHandle, key)) return false
            return (!pending.exists() || (pending.isFile && pending.delete())) &&
                (!backup.exists() || (backup.isFile && backup.delete()))
        }
        val source =
            when {
                pending.exists() && pending.validEnvelope(profileHandle, key) -> pending
                backup.exists() && backup.validEnvelope(profileHandle, key) -> backup
                else -> return false
            }
        if (!source.renameTo(active)) return false
        val sibling = if (source === pending) backup else pending
        return !sibling.exists() || (sibling.isFile && sibling.delete())
    }

    /**
     * Opens the envelope and discards the plaintext, only to check that it opens with this binding
     * and key and stays within the size limit.
     */
    private fun File.validEnvelope(
        profileHandle: String,
        key: SecretKey,
    ): Boolean =
        isFile &&
            length() in 93L..MaximumEnvelopeBytes &&
            runCatching {
                val plaintext = MlsVaultEnvelope.open(readBytes(), binding(profileHandle), key)
                try {
                    plaintext.size <= MaximumPlaintextBytes
                } finally {
                    plaintext.fill(0)
                }
            }.getOrDefault(false)

    /**
     * Order: write pending fully, clear a stale backup, move active to backup, then promote
     * pending. Between any two of these steps at least one of active, pending or backup holds a
     * complete envelope.
     */
    private fun File.replaceAtomically(envelope: ByteArray): Boolean {
        val active = File(this, EnvelopeFileName)
        val pending = File(this, PendingEnvelopeFileName)
        val backup = File(this, BackupEnvelopeFileName)
        if (!writeAtomically(pending, envelope)) return false
        if (backup.exists() && !backup.delete()) return false
        if (active.exists() && !active.renameTo(backup)) return false
        if (!pending.renameTo(active)) {
            // Puts the earlier envelope back if it had already been moved to backup.
            if (!active.exists() && backup.exists()) backup.renameTo(active)
            return false
        }
        return !backup.exists() || backup.delete()
    }

    /**
     * Fences only move upward. Example: with a stored minimum 4 from plan 3→4, repeating that plan
     * returns true, a different plan also ending at 4 is refused, and plan 5→6 writes minimum 6.
     */
    private fun persistFence(plan: ProfilePushTeardownPlan): Boolean {
        val target = fenceFile(plan.profileHandle.value)
        val fence = GenerationFence(CurrentVersion, plan.nextGeneration, plan.storageKey())
        if (target.exists()) {
            val existing = readFence(plan.profileHandle.value) ?: return false
            if (existing == fence) return true
            if (existing.minimumGeneration >= fence.minimumGeneration) return false
        }
        val bytes = json.encodeToString(GenerationFence.serializer(), fence).encodeToByteArray()
        try {
            return writeAtomically(target, bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Returns NoFence for a missing file. Returns null for a non-file, an empty or oversized file,
     * or unparseable or invalid content; callers turn null into Denied.
     */
    private fun readFence(profileHandle: String): GenerationFence? {
        val file = fenceFile(profileHandle)
        if (!file.exists()) return NoFence
        if (!file.isFile || file.length() !in 1..MaximumFenceBytes) return null
        return runCatching {
            json.decodeFromString(GenerationFence.serializer(), file.readText())
        }.getOrNull()?.takeIf { it.isValid() }
    }

    private fun bindingMatches(directory: File, profileHandle: String): Boolean =
        stateMatches(File(directory, BindingFileName), sha256(binding(profileHandle)).toByteArray(Charsets.US_ASCII))

    /**
     * Length is compared first. MessageDigest.isEqual then compares the bytes, and a read failure
     * gives false.
     */
    private fun stateMatches(file: File, expected: ByteArray): Boolean =
        file.isFile && file.length() == expected.size.toLong() && runCatching { MessageDigest.isEqual(file.readBytes(), expected) }.getOrDefault(false)

    /**
     * The directory name is a hash of the binding, so the handle itself never appears in the path.
     * The same hash is stored in the binding file.
     */
    private fun routeDirectory(profileHandle: String): File =
        File(File(filesDir, StorageRootName), sha256(binding(profileHandle)))

    private fun fenceFile(profileHandle: String): File =
        File(File(filesDir, FenceRootName), "${sha256(binding(profileHandle))}.fence")

    /**
     * The same bytes feed the directory and binding-file hashes and are passed to MlsVaultEnvelope
     * on both seal and open.
     */
    private fun binding(profileHandle: String): ByteArray =
        ("$BindingDomain\u0000$profileHandle").toByteArray(Charsets.UTF_8)

    /**
     * Capabilities are sorted, so ["b","a"] and ["a","b"] both give "a,b". A change in any other
     * scope field changes the fingerprint, and observe then returns Denied.
     */
    private fun ProfilePushRoute.scopeFingerprint(): String =
        sha256(
            listOf(
                BindingDomain,
                scope.tenantId,
                scope.principalId,
                scope.spaceId,
                scope.product.name,
                scope.edition.name,
                scope.deploymentId,
                scope.policyRevision.toString(),
                scope.membershipRevision.toString(),
                scope.capabilities.sorted().joinToString(","),
            ).joinToString("\u0000").toByteArray(Charsets.UTF_8),
        )

    /**
     * Names the quarantine directory and completion file and becomes planSha256 in the fence. It
     * includes the reason, so plans differing only in reason get different keys.
     */
    private fun ProfilePushTeardownPlan.storageKey(): String =
        sha256(
            listOf(
                BindingDomain,
                profileHandle.value,
                sessionFence.value,
                expectedGeneration.toString(),
                nextGeneration.toString(),
                reason.name,
            ).joinToString("\u0000").toByteArray(Charsets.UTF_8),
        )

    /**
     * Writes and fsyncs a sibling .tmp file, deletes the target, then renames the temporary file
     * into place. Any exception or failed step gives false, and a leftover temporary file is
     * removed in finally.
     */
    private fun writeAtomically(target: File, bytes: ByteArray): Boolean {
        return runCatching {
            target.parentFile?.mkdirs()
            val temporary = File(target.parentFile, "${target.name}.tmp")
            if (temporary.exists() && !temporary.delete()) return@runCatching false
            try {
                FileOutputStream(temporary).use { stream ->
                    stream.write(bytes)
                    stream.fd.sync()
                }
                if (target.exists() && !target.delete()) return@runCatching false
                temporary.renameTo(target)
            } finally {
                if (temporary.exists()) temporary.delete()
            }
        }.getOrDefault(false)
    }

    /**
     * An enabled record has no revokedFromGeneration. A revoked record sits exactly one above it,
     * so revokedFromGeneration 3 requires generation 4.
     */
    private fun StoredRoute.isValid(): Boolean {
        if (version != CurrentVersion) return false
        if (!profileHandle.matches(OpaqueId) || !sessionFence.matches(OpaqueId) || generation <= 0) return false
        if (!scopeSha256.matches(Sha256) || state !in setOf(EnabledState, RevokedState)) return false
        return (
            state == EnabledState &&
                revokedFromGeneration == null
            ) ||
            (
                state == RevokedState &&
                    revokedFromGeneration != null &&
                    revokedFromGeneration > 0 &&
                    generation == revokedFromGeneration + 1
            )
    }

    /**
     * NoFence's minimum of 0 fails this check, so a fence file holding those values reads as null.
     */
    private fun GenerationFence.isValid(): Boolean =
        version == CurrentVersion && minimumGeneration > 0 && planSha256.matches(Sha256)

    /**
     * Kept distinct from null so callers can tell a missing record apart from one that exists but
     * fails its checks.
     */
    private data object CorruptRecord

    /**
     * Serialized as JSON inside the sealed envelope. persist, observe and purge compare whole
     * records with data-class equality.
     */
    @Serializable
    private data class StoredRoute(
        val version: Int,
        val profileHandle: String,
        val sessionFence: String,
        val generation: Long,
        val scopeSha256: String,
        val state: String,
        val revokedFromGeneration: Long?,
    )

    /**
     * Stored as plain JSON in the fence file, not sealed.
     */
    @Serializable
    private data class GenerationFence(
        val version: Int,
        val minimumGeneration: Long,
        val planSha256: String,
    )

    private companion object {
        const val CurrentVersion = 1
        const val StorageRootName = "profile-push-routes-v1"
        const val FenceRootName = "profile-push-route-fences-v1"
        const val EnvelopeFileName = "route.enc"
        const val PendingEnvelopeFileName = "route.enc.new"
        const val BackupEnvelopeFileName = "route.enc.bak"
        const val BindingFileName = "binding.sha256"
        const val BindingDomain = "superchat.profile.push.route.v1"
        const val JournalRootName = "profile-push-routes-journal-v1"
        const val QuarantineRootName = "profile-push-routes-quarantine-v1"
        /**
         * Checked on both write and read, and also by validEnvelope.
         */
        const val MaximumPlaintextBytes = 4_096
        const val MaximumEnvelopeBytes = 4_256L
        const val MaximumFenceBytes = 512L
        const val EnabledState = "enabled"
        const val RevokedState = "revoked"
        /**
         * Exactly 43 characters drawn from letters, digits, underscore and hyphen.
         */
        private val OpaqueId = "^[A-Za-z0-9_-]{43}$".toRegex()
        private val Sha256 = "^[0-9a-f]{64}$".toRegex()

        // Sentinel returned when no fence file exists for a profile.
        private val NoFence = GenerationFence(CurrentVersion, 0L, "0".repeat(64))
        /**
         * Compared with a command's orderedSteps by list equality.
         */
        private val RequiredTeardownOrder =
            listOf(
                ProfilePushTeardownStep.DisableExactRoute,
                ProfilePushTeardownStep.AdvanceGeneration,
                ProfilePushTeardownStep.PurgePendingProfileEvents,
                ProfilePushTeardownStep.CancelProfileNotifications,
            )
    }
}
