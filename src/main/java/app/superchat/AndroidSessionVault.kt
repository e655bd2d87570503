/*
 * Keeps one messaging session in app-private shared preferences, encrypted with AES-GCM under an
 * Android Keystore key that is created on first use. save validates the session, serializes it to
 * JSON, encrypts it with fixed associated data and commits a Base64 envelope under a single
 * preference key, so each save replaces the last one. load reverses that path and re-validates the
 * decoded fields. It deletes the stored entry when any step fails, or when a session without
 * authorization state is near expiry. Plaintext byte buffers are zeroed after use on both paths.
 */
package app.superchat

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.superchat.messaging.client.MessagingAuthSession
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class AndroidSessionVault(
    context: Context,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    )

    private val json = Json {
        // With unknown keys rejected, stored JSON that has a field PersistedSession lacks fails to
        // decode; load catches that, clears the entry and returns null.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    fun save(
        session: MessagingAuthSession,
        expiresAtEpochSeconds: Long,
        authorizationStateJson: String? = null,
    ) {
        // Validation runs before anything is written, so an invalid session throws
        // IllegalArgumentException and leaves the existing stored entry untouched.
        validate(session, expiresAtEpochSeconds, authorizationStateJson)
        val plaintext = json
            .encodeToString(
                PersistedSession.serializer(),
                PersistedSession(
                    token = session.token,
                    userId = session.userId,
                    displayName = session.displayName,
                    expiresAtEpochSeconds = expiresAtEpochSeconds,
                    authorizationStateJson = authorizationStateJson,
                ),
            )
            .toByteArray(StandardCharsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(CipherTransformation)
            // No IV is passed here because the key requires randomized encryption; the cipher
            // generates a fresh IV, which is read back from cipher.iv for the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
            cipher.updateAAD(AssociatedData)
            val ciphertext = cipher.doFinal(plaintext)
            val iv = cipher.iv
            require(iv.size in 12..32 && ciphertext.isNotEmpty()) { "session_cipher_output_invalid" }
            // Envelope layout: version byte, IV length byte, IV, ciphertext.
            val envelope = ByteBuffer.allocate(2 + iv.size + ciphertext.size)
                .put(EnvelopeVersion)
                .put(iv.size.toByte())
                .put(iv)
                .put(ciphertext)
                .array()
            // Size example: a 12-byte IV and 100 bytes of JSON give 116 bytes of ciphertext
            // including the 16-byte tag, so the envelope is 2 + 12 + 116 = 130 bytes.
            val committed = preferences.edit()
                .putString(EncryptedSessionKey, Base64.getEncoder().encodeToString(envelope))
                .commit()
            // commit writes synchronously and returns false on failure, which check turns into
            // IllegalStateException for the caller.
            check(committed) { "session_vault_write_failed" }
        } finally {
            // The finally block zeroes the serialized bytes even when encryption or the write
            // throws; the intermediate JSON String cannot be wiped this way.
            plaintext.fill(0)
        }
    }

    fun load(nowEpochSeconds: Long = Instant.now().epochSecond): StoredMessagingSession? {
        val encoded = preferences.getString(EncryptedSessionKey, null) ?: return null
        return try {
            val envelope = Base64.getDecoder().decode(encoded)
            require(envelope.size in MinimumEnvelopeBytes..MaximumEnvelopeBytes) { "session_envelope_invalid" }
            val buffer = ByteBuffer.wrap(envelope)
            require(buffer.get() == EnvelopeVersion) { "session_envelope_version_invalid" }
            // The mask maps the signed byte to 0..255, so a stored length such as 0x80 reads as
            // 128 rather than a negative number.
            val ivLength = buffer.get().toInt() and 0xff
            // remaining() must exceed ivLength so at least one ciphertext byte follows the IV;
            // input shorter than the GCM tag then fails in doFinal.
            require(ivLength in 12..32 && buffer.remaining() > ivLength) { "session_envelope_invalid" }
            val iv = ByteArray(ivLength).also { buffer.get(it) }
            val ciphertext = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val cipher = Cipher.getInstance(CipherTransformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                wrappingKey(),
                GCMParameterSpec(GcmTagBits, iv),
            )
            cipher.updateAAD(AssociatedData)
            // doFinal throws if the IV, ciphertext or associated data differ from what was
            // encrypted, and the outer catch handles that.
            val plaintext = cipher.doFinal(ciphertext)
            try {
                val persisted = json.decodeFromString(
                    PersistedSession.serializer(),
                    plaintext.decodeToString(),
                )
                // trusted is set to true so that validate, which rejects sessions that are not
                // trusted, applies only its field checks to the decoded values.
                val session = MessagingAuthSession(
                    token = persisted.token,
                    userId = persisted.userId,
                    displayName = persisted.displayName,
                    trusted = true,
                )
                validate(
                    session,
                    persisted.expiresAtEpochSeconds,
                    persisted.authorizationStateJson,
                )
                // Only sessions without authorization state expire here. Example: expiry 1000 and
                // now 970 give 1000 <= 1000, so the entry is cleared; with state present, an
                // expired session is still returned.
                if (
                    persisted.authorizationStateJson == null &&
                    persisted.expiresAtEpochSeconds <= nowEpochSeconds + ExpirySafetySeconds
                ) {
                    clear()
                    null
                } else {
                    StoredMessagingSession(
                        session = session,
                        expiresAtEpochSeconds = persisted.expiresAtEpochSeconds,
                        authorizationStateJson = persisted.authorizationStateJson,
                    )
                }
            } finally {
                plaintext.fill(0)
            }
        } catch (_: Exception) {
            clear()
            null
        }
    }

    fun clear() {
        preferences.edit().remove(EncryptedSessionKey).commit()
    }

    private fun validate(
        session: MessagingAuthSession,
        expiresAtEpochSeconds: Long,
        authorizationStateJson: String?,
    ) {
        require(session.trusted) { "session_must_be_trusted" }
        // Token length must be 32 to 16384 characters, and the token may contain no whitespace or
        // control characters.
        require(session.token.length in 32..<16_385 && session.token.none { it.isWhitespace() || it.isISOControl() }) {
            "session_token_invalid"
        }
        require(session.userId.length in 1..256 && session.userId.none { it.isISOControl() }) {
            "session_user_invalid"
        }
        require(session.displayName.length in 1..256 && session.displayName.none { it.isISOControl() }) {
            "session_display_name_invalid"
        }
        require(expiresAtEpochSeconds > 0) { "session_expiry_invalid" }
        // The state must be at least two characters, e.g. "{}", and at most 65536.
        authorizationStateJson?.let { state ->
            require(state.length in 2..MaximumAuthorizationStateChars && state.none { it.isISOControl() }) {
                "session_authorization_state_invalid"
            }
        }
    }

    /**
     * The keystore is opened on every call; an AES-256 GCM key is generated under the alias only
     * when none exists yet.
     */
    private fun wrappingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(AndroidKeyStore)
        keyStore.load(null)
        (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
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

    /**
     * Property names are the stored JSON keys, so renaming one makes existing entries fail to
     * decode; they are then cleared.
     */
    @Serializable
    private data class PersistedSession(
        val token: String,
        val userId: String,
        val displayName: String,
        val expiresAtEpochSeconds: Long,
        val authorizationStateJson: String? = null,
    )

    private companion object {
        const val AndroidKeyStore = "AndroidKeyStore"
        const val CipherTransformation = "AES/GCM/NoPadding"
        const val GcmTagBits = 128
        const val ExpirySafetySeconds = 30L
        const val MaximumAuthorizationStateChars = 64 * 1024
        /**
         * 2 header bytes + a 12-byte minimum IV + a 16-byte GCM tag = 30 bytes.
         */
        const val MinimumEnvelopeBytes = 2 + 12 + 16
        const val MaximumEnvelopeBytes = 96 * 1024
        const val PreferencesName = "superchat_secure_session_v1"
        const val EncryptedSessionKey = "session"
        const val KeyAlias = "superchat.session.wrap.v1"
        val EnvelopeVersion: Byte = 1
        /**
         * The ciphertext is bound to these bytes, so changing them makes every existing entry fail
         * decryption and be cleared.
         */
        val AssociatedData = "app.superchat/session/v1".toByteArray(StandardCharsets.US_ASCII)
    }
}
