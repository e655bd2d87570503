/*
 * Keeps a short list of safety-report retry records in private SharedPreferences as one Base64
 * AES-GCM envelope, encrypted with a key held in the Android Keystore. Each public method is
 * synchronized and does a full load-change-persist cycle: load decrypts and decodes the whole
 * list, the method filters or appends, and persist encrypts and commits it again. An empty list
 * removes the preference entry. Any failure while loading wipes what is stored and yields an empty
 * list.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class AndroidSafetyReportRetryStore(
  context: Context,
) : SafetyReportRetryStore {
  private val preferences = context.applicationContext.getSharedPreferences(
    PreferencesName,
    Context.MODE_PRIVATE,
  )
  /**
   * Unknown JSON keys make decoding throw, and load treats that as a corrupt store and clears it.
   */
  private val json = Json {
    ignoreUnknownKeys = false
    encodeDefaults = true
  }

  /**
   * singleOrNull gives null when nothing matches, and also when more than one record matches.
   */
  @Synchronized
  override fun read(
    scopeKey: String,
    mutationKey: String,
  ): SafetyReportRetryRecord? = load().singleOrNull { record ->
    record.scopeKey == scopeKey && record.mutationKey == mutationKey
  }

  @Synchronized
  override fun write(record: SafetyReportRetryRecord) {
    // Removing any record with the same scope and mutation key first keeps at most one record per
    // key pair.
    val remaining = load().filterNot { existing ->
      existing.scopeKey == record.scopeKey &&
        existing.mutationKey == record.mutationKey
    }
    // The new record goes last, and takeLast drops the oldest: 32 stored records plus a new key
    // makes 33, so the first one is lost. Rewriting an existing key moves it to the end.
    persist((remaining + record).takeLast(MaximumRecords))
  }

  @Synchronized
  override fun remove(record: SafetyReportRetryRecord): Boolean {
    val records = load()
    // Matching here uses full data-class equality, so a record whose signature or report id
    // differs is not removed.
    val remaining = records.filterNot { it == record }
    // Equal sizes means nothing matched, so nothing is written and false is returned.
    if (remaining.size == records.size) {
      return false
    }
    persist(remaining)
    return true
  }

  @Synchronized
  override fun retainOnly(scopeKey: String) {
    // Records of every other scope are dropped. If none match, persist clears the entry.
    persist(load().filter { it.scopeKey == scopeKey })
  }

  @Synchronized
  override fun purge(scopeKey: String) {
    persist(load().filterNot { it.scopeKey == scopeKey })
  }

  // Envelope layout: version byte, IV length byte, IV, AES-GCM ciphertext with tag.
  // Any malformed or undecryptable envelope wipes the stored records.
  private fun load(): List<SafetyReportRetryRecord> {
    val encoded = preferences.getString(RecordsKey, null) ?: return emptyList()
    return runCatching {
      val decoded = Base64.getDecoder().decode(encoded)
      require(
        decoded.size in MinimumEnvelopeBytes..MaximumEnvelopeBytes,
      ) { "safety_report_retry_envelope_invalid" }
      val buffer = ByteBuffer.wrap(decoded)
      require(buffer.get() == EnvelopeVersion) {
        "safety_report_retry_envelope_invalid"
      }
      // The mask reads the byte as unsigned, 0 to 255. The remaining check makes sure bytes are
      // left after the IV for the ciphertext.
      val ivSize = buffer.get().toInt() and 0xFF
      require(ivSize in 12..32 && buffer.remaining() > ivSize) {
        "safety_report_retry_envelope_invalid"
      }
      val iv = ByteArray(ivSize)
      buffer.get(iv)
      val encrypted = ByteArray(buffer.remaining())
      buffer.get(encrypted)
      val cipher = Cipher.getInstance(CipherTransformation)
      cipher.init(
        Cipher.DECRYPT_MODE,
        wrappingKey(),
        GCMParameterSpec(GcmTagBits, iv),
      )
      // These bytes must match those used in persist, or doFinal fails the tag check and throws.
      cipher.updateAAD(AssociatedData)
      val plaintext = cipher.doFinal(encrypted)
      try {
        json.decodeFromString<PersistedRecords>(plaintext.decodeToString())
          .records
          .map(PersistedRecord::toDomain)
          .also { records ->
            require(records.size <= MaximumRecords)
          }
      } finally {
        // The decrypted bytes are zeroed whether decoding succeeds or throws.
        plaintext.fill(0)
      }
    }.getOrElse {
      // Bad Base64, a wrong size or version, a failed decryption, bad JSON or more than
      // MaximumRecords all land here and remove the stored value.
      clear()
      emptyList()
    }
  }

  private fun persist(records: List<SafetyReportRetryRecord>) {
    if (records.isEmpty()) {
      clear()
      return
    }
    val plaintext = json
      .encodeToString(
        PersistedRecords.serializer(),
        PersistedRecords(records.map(PersistedRecord::fromDomain)),
      )
      .toByteArray(Charsets.UTF_8)
    try {
      // This throws IllegalArgumentException, which is not caught here and reaches the caller.
      require(plaintext.size <= MaximumPlaintextBytes) {
        "safety_report_retry_store_too_large"
      }
      val cipher = Cipher.getInstance(CipherTransformation)
      // No IV is passed, so the cipher makes a random one, as the key's randomized-encryption
      // setting requires. It is read back below and stored in the envelope.
      cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
      cipher.updateAAD(AssociatedData)
      val encrypted = cipher.doFinal(plaintext)
      val iv = cipher.iv
      // The 2 extra bytes are the version byte and the IV-length byte.
      val envelope = ByteBuffer.allocate(2 + iv.size + encrypted.size)
        .put(EnvelopeVersion)
        .put(iv.size.toByte())
        .put(iv)
        .put(encrypted)
        .array()
      // commit writes synchronously and returns false on failure, which check turns into
      // IllegalStateException.
      check(
        preferences.edit()
          .putString(RecordsKey, Base64.getEncoder().encodeToString(envelope))
          .commit(),
      ) { "safety_report_retry_store_write_failed" }
    } finally {
      plaintext.fill(0)
    }
  }

  private fun clear() {
    preferences.edit().remove(RecordsKey).commit()
  }

  private fun wrappingKey(): SecretKey {
    val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
    (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      AndroidKeyStore,
    )
    generator.init(
      KeyGenParameterSpec.Builder(
        KeyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .setUserAuthenticationRequired(false)
        .build(),
    )
    return generator.generateKey()
  }

  @Serializable
  private data class PersistedRecords(
    val records: List<PersistedRecord>,
  )

  @Serializable
  private data class PersistedRecord(
    val scopeKey: String,
    val mutationKey: String,
    val payloadSignature: String,
    val clientReportId: String,
  ) {
    fun toDomain(): SafetyReportRetryRecord = SafetyReportRetryRecord(
      scopeKey = scopeKey,
      mutationKey = mutationKey,
      payloadSignature = payloadSignature,
      clientReportId = clientReportId,
    )

    companion object {
      fun fromDomain(record: SafetyReportRetryRecord): PersistedRecord =
        PersistedRecord(
          scopeKey = record.scopeKey,
          mutationKey = record.mutationKey,
          payloadSignature = record.payloadSignature,
          clientReportId = record.clientReportId,
        )
    }
  }

  private companion object {
    const val PreferencesName = "superchat-safety-report-retry-v1"
    const val RecordsKey = "encrypted_records"
    const val KeyAlias = "superchat-safety-report-retry-v1"
    const val AndroidKeyStore = "AndroidKeyStore"
    const val CipherTransformation = "AES/GCM/NoPadding"
    const val GcmTagBits = 128
    const val EnvelopeVersion: Byte = 1
    const val MaximumPlaintextBytes = 64 * 1024
    /**
     * The smallest envelope: 2 header bytes, a 12-byte IV and a 16-byte (128-bit) tag with no
     * ciphertext.
     */
    const val MinimumEnvelopeBytes = 2 + 12 + 16
    /**
     * The largest envelope: a 32-byte IV, 64 KiB of ciphertext and the tag.
     */
    const val MaximumEnvelopeBytes = 2 + 32 + MaximumPlaintextBytes + 16
    const val MaximumRecords = 32
    val AssociatedData =
      "superchat:android:safety-report-retry:v1".toByteArray(Charsets.US_ASCII)
  }
}
