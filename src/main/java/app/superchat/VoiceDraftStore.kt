/*
 * Keeps voice recordings on disk in one directory per owner and room. A recording is first written
 * to a `.recording` target. It then either becomes an `.m4a` draft through `prepare` or `recover`,
 * or it stays behind and is listed by `interrupted`. `save` writes a draft straight from bytes.
 * `load`, `read` and `delete` then work on drafts, and `purge` removes an owner's whole tree.
 * Every public method is `@Synchronized`, so check-then-write steps such as `load` followed by
 * `save` do not interleave within one store instance.
 */
package app.superchat

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

internal class VoiceDraftStore(private val root: File) {
    // Owner and room names are stored as SHA-256 hex digests so they never appear in paths
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * The layout is root/digest(owner)/digest(room), so `purge` can drop all of an owner's rooms
     * by deleting one subtree.
     */
    private fun directory(owner: String, room: String) = File(File(root, digest(owner)), digest(room))
    @Synchronized fun recordingTarget(owner: String, room: String): File {
        val directory = directory(owner, room)
        // `mkdirs` returns false when the directory already exists, so `isDirectory` accepts that
        // case.
        check(directory.mkdirs() || directory.isDirectory)
        return File(directory, "android-voice-${UUID.randomUUID()}.recording")
    }
    @Synchronized fun prepare(owner: String, room: String, source: File): VoiceDraft {
        // The source must sit directly in this owner-room directory, compared by canonical path.
        // It must have the `.recording` extension and hold 1 to 26,214,400 bytes (25 MiB).
        require(source.canonicalFile.parentFile == directory(owner, room).canonicalFile && source.extension == "recording" && source.length() in 1..(25L * 1024L * 1024L))
        // The base name is kept, so the draft id equals the recording id.
        val target = File(source.parentFile, source.nameWithoutExtension + ".m4a")
        check(!target.exists()) { "Подготовленная запись уже существует; исходный файл сохранён" }
        check(source.renameTo(target)) { "Не удалось подготовить запись; исходный файл сохранён" }
        return VoiceDraft(target.nameWithoutExtension, room, target)
    }
    /**
     * Returns the first non-empty `.m4a` file by name whose id is not in `queuedIds`, or null when
     * there is none or the directory is missing.
     */
    @Synchronized fun load(owner: String, room: String, queuedIds: Set<String> = emptySet()): VoiceDraft? =
        directory(owner, room).listFiles()?.sortedBy { it.name }?.firstOrNull {
            it.isFile && it.canonicalFile.parentFile == directory(owner, room).canonicalFile && it.extension == "m4a" && it.length() > 0 && it.nameWithoutExtension !in queuedIds
        }?.let { VoiceDraft(it.nameWithoutExtension, room, it) }
    /**
     * Lists `.recording` files not yet prepared, sorted by name, or returns an empty list when the
     * directory does not exist.
     */
    @Synchronized fun interrupted(owner: String, room: String): List<InterruptedVoiceRecording> =
        directory(owner, room).listFiles()?.filter {
            it.isFile && it.extension == "recording" && it.name.startsWith("android-voice-") && it.canonicalFile.parentFile == directory(owner, room).canonicalFile
        }?.sortedBy { it.name }?.map { InterruptedVoiceRecording(it.nameWithoutExtension, room, it, it.length()) } ?: emptyList()
    @Synchronized fun recover(owner: String, recording: InterruptedVoiceRecording, queuedIds: Set<String> = emptySet()): VoiceDraft {
        // Only one unqueued draft per room may exist, so recovery waits until that draft is sent
        // or deleted.
        check(load(owner, recording.roomId, queuedIds) == null) { "Сначала отправьте или удалите подготовленную запись" }
        return prepare(owner, recording.roomId, recording.file)
    }
    @Synchronized fun deleteInterrupted(owner: String, recording: InterruptedVoiceRecording) {
        // The id must match the file name as well as the location.
        require(recording.file.canonicalFile.parentFile == directory(owner, recording.roomId).canonicalFile && recording.file.extension == "recording" && recording.file.nameWithoutExtension == recording.id)
        // A file that is already gone counts as deleted.
        check(!recording.file.exists() || recording.file.delete()) { "Не удалось удалить запись" }
    }
    @Synchronized fun save(owner: String, room: String, bytes: ByteArray, queuedIds: Set<String> = emptySet()): VoiceDraft {
        require(bytes.isNotEmpty() && bytes.size <= 25 * 1024 * 1024)
        // Applies the same one-unqueued-draft-per-room rule as `recover`.
        check(load(owner, room, queuedIds) == null) { "Сначала отправьте или удалите подготовленную запись" }
        val directory = directory(owner, room)
        check(directory.mkdirs() || directory.isDirectory)
        val id = "android-voice-${UUID.randomUUID()}"
        val target = File(directory, "$id.m4a")
        val temp = File(directory, "$id.tmp")
        // Write to a synced temp file first, then rename it into place
        try {
            // `sync` forces the bytes to disk before the rename, so `target` only ever appears
            // with complete content.
            temp.outputStream().use { it.write(bytes); it.fd.sync() }
            check(temp.renameTo(target)) { "Не удалось сохранить запись" }
        } catch (error: Throwable) { temp.delete(); throw error }
        temp.delete()
        return VoiceDraft(id, room, target)
    }
    @Synchronized fun read(owner: String, room: String, file: File): ByteArray {
        // A file with no parent yields null, which fails the location check.
        require(file.parentFile?.canonicalFile == directory(owner, room).canonicalFile && file.extension == "m4a" && file.length() in 1..(25L * 1024L * 1024L))
        return file.readBytes()
    }
    @Synchronized fun delete(owner: String, draft: VoiceDraft) {
        require(draft.file.parentFile?.canonicalFile == directory(owner, draft.roomId).canonicalFile)
        check(!draft.file.exists() || draft.file.delete()) { "Не удалось удалить запись" }
    }
    @Synchronized fun purge(owner: String) {
        check(File(root, digest(owner)).deleteRecursively()) { "Не удалось очистить голосовые записи" }
    }
}
