/*
 * Stores one TrustedDeviceApprovalClientState in private SharedPreferences as the Base64 text of
 * an envelope made by encryptTrustedDeviceState. The envelope is sealed with an AES-256 GCM key
 * kept in Android Keystore. save serializes the state to JSON, encrypts it, checks its size and
 * commits it. load reverses these steps, and on any failure it erases the stored value and returns
 * a default state. wrappingKey creates the keystore key on first use and returns the same key
 * after that.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AndroidTrustedDeviceApprovalStateStore(
    context: Context,
) : TrustedDeviceApprovalStateStore {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    private val json = Json {
        // An unknown JSON field makes decoding throw, and load treats that as corrupt state.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    override fun load(): TrustedDeviceApprovalClientState {
        // When nothing is stored, the default state is returned without touching the keystore.
        val encoded = preferences.getString(StateKey, null) ?: return TrustedDeviceApprovalClientState()
        return try {
            // The 30-byte minimum covers the version byte, the length byte, a 12-byte IV and a
            // 16-byte tag, and the maximum matches the limit that save enforces.
            val envelope = Base64.getDecoder().decode(encoded).also { require(it.size in MinimumEnvelopeBytes..MaximumEnvelopeBytes) { "trusted_device_state_invalid" } }
            val buffer = ByteBuffer.wrap(envelope)
            require(buffer.get() == EnvelopeVersion) { "trusted_device_state_version_invalid" }
            // Masking reads the length byte as unsigned, in the range 0 to 255.
            val ivLength = buffer.get().toInt() and 0xff
            // A strict comparison leaves at least one ciphertext byte after the IV.
            require(ivLength in 12..32 && buffer.remaining() > ivLength) { "trusted_device_state_invalid" }
            val iv = ByteArray(ivLength).also(buffer::get)
            val ciphertext = ByteArray(buffer.remaining()).also(buffer::get)
            val cipher = Cipher.getInstance(CipherTransformation)
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), GCMParameterSpec(GcmTagBits, iv))
            cipher.updateAAD(AssociatedData)
            // GCM checks the tag here, so a wrong key, IV, associated data or an altered byte
            // throws before any JSON is parsed.
            val plaintext = cipher.doFinal(ciphertext)
            try {
                json.decodeFromString<TrustedDeviceApprovalClientState>(plaintext.decodeToString())
            } finally {
                // The decrypted bytes are zeroed whether JSON decoding succeeds or throws.
                plaintext.fill(0)
            }
        } catch (e: Exception) {
            // Any failure (format, version, tag, keystore or JSON) removes the stored value, so
            // the same bad data is not read again and the caller gets a fresh state.
            clear()
            TrustedDeviceApprovalClientState()
        }
    }

    override fun save(state: TrustedDeviceApprovalClientState): Boolean {
        val plaintext = json.encodeToString(state).toByteArray(StandardCharsets.UTF_8)
        return try {
            // Errors from encryption or the size check reach the caller; the finally block only
            // wipes the plaintext.
            val envelope = encryptTrustedDeviceState(plaintext, wrappingKey())
            // This bound matches the maximum that load accepts, so a saved envelope can always
            // pass load's size check.
            require(envelope.size <= MaximumEnvelopeBytes) { "trusted_device_state_too_large" }
            preferences.edit()
                .putString(StateKey, Base64.getEncoder().encodeToString(envelope))
                .commit()
        } finally {
            plaintext.fill(0)
        }
    }

    override fun clear(): Boolean {
        return preferences.edit().remove(StateKey).commit()
    }

    private fun wrappingKey(): SecretKey {
        // Loading with null opens the Android Keystore, where the key material stays.
        val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        val existing = keyStore.getKey(KeyAlias, null) as? SecretKey
        // The existing key is reused so that state saved earlier can still be decrypted.
        if (existing != null) return existing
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

    private companion object {
        const val PreferencesName = "superchat-trusted-device-approval-state-v1"
        const val StateKey = "encrypted-state"
        const val KeyAlias = "superchat.trusted-device-approval.wrap.v1"
        const val CipherTransformation = "AES/GCM/NoPadding"
        const val GcmTagBits = 128
        const val AndroidKeyStore = "AndroidKeyStore"
        const val MinimumEnvelopeBytes = 2 + 12 + 16
        const val MaximumEnvelopeBytes = 256 * 1024
        val EnvelopeVersion: Byte = 1
        val AssociatedData = "app.superchat/trusted-device-approval/v1".toByteArray(StandardCharsets.US_ASCII)
    }
}
