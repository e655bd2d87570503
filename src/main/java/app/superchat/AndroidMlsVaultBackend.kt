/*
 * Keeps one sealed byte blob per account in app-private storage, replaced through Android's
 * AtomicFile. read and writeAtomically both run on the IO dispatcher and fetch the AES-GCM
 * wrapping key from the Android Keystore, creating it on first use. The length-prefixed account
 * binding names the file through a digest and goes to MlsVaultEnvelope on every seal and open.
 * With requireHardwareBackedKey set, the key's security level is checked on each call, so a key
 * outside secure hardware makes every read and write fail.
 */
package app.superchat

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import app.superchat.crypto.vault.MlsVaultBackend

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android-only device storage adapter.
 * - Storage root: app-private filesDir only; no public/external storage paths.
 * - Atomicity: writes go through AtomicFile.
 * - Confidentiality/integrity: the envelope is sealed with an AES-GCM key held in the Android Keystore.
 * - Misuse resistance: the canonical account binding is passed to the envelope on seal and open.
 */
internal class AndroidMlsVaultBackend(
    context: Context,
    tenantId: String,
    userId: String,
    deviceId: String,
    private val requireHardwareBackedKey: Boolean = true,
) : MlsVaultBackend {
    private val accountBinding = canonicalBinding(tenantId, userId, deviceId)
    /**
     * The file name holds only a 32-character prefix of sha256Hex of the binding, never the raw
     * ids.
     */
    private val atomicFile = AtomicFile(
        context.applicationContext.filesDir.resolve("superchat-mls-${sha256Hex(accountBinding).take(32)}.vault"),
    )

    override suspend fun read(): ByteArray? = withContext(Dispatchers.IO) {
        // A missing file is reported as null; an existing file is always handed to open, whatever
        // its contents.
        if (!atomicFile.baseFile.exists()) {
            return@withContext null
        }
        MlsVaultEnvelope.open(atomicFile.readFully(), accountBinding, wrappingKey())
    }

    override suspend fun writeAtomically(value: ByteArray) = withContext(Dispatchers.IO) {
        // Sealing happens before startWrite, so a failure in the key lookup or the envelope leaves
        // the existing file untouched.
        val sealed = MlsVaultEnvelope.seal(value, accountBinding, wrappingKey())
        val stream: FileOutputStream = atomicFile.startWrite()
        try {
            stream.write(sealed)
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * The lock is in the companion object, so all instances share it and two of them cannot both
     * find no key and each generate one under the same alias.
     */
    private fun wrappingKey(): SecretKey = synchronized(KeyCreationLock) {
        val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        var key = keyStore.getKey(KeyAlias, null) as? SecretKey
        if (key == null) {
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
            key = generator.generateKey()
        }
        // A failed check throws IllegalArgumentException and leaves the generated key in the
        // Keystore.
        if (requireHardwareBackedKey) {
            val keyInfo = SecretKeyFactory.getInstance(key.algorithm, AndroidKeyStore)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            require(isHardwareBacked(keyInfo)) { "mls_vault_hardware_key_unavailable" }
        }
        key
    }

    private companion object {
        const val AndroidKeyStore = "AndroidKeyStore"
        const val KeyAlias = "superchat.mls.wrap.v1"
        val KeyCreationLock = Any()

        fun isHardwareBacked(keyInfo: KeyInfo): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return keyInfo.securityLevel in
                    setOf(KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.SECURITY_LEVEL_STRONGBOX)
            }
            // Older releases only have the deprecated isInsideSecureHardware, called by
            // reflection; comparing with true treats a null or non-Boolean result as not
            // hardware-backed.
            @Suppress("DEPRECATION")
            return KeyInfo::class.java.getMethod("isInsideSecureHardware").invoke(keyInfo) == true
        }

        // Each part is written as a 4-byte length prefix followed by its UTF-8 bytes.
        fun canonicalBinding(tenantId: String, userId: String, deviceId: String): ByteArray {
            val output = ByteArrayOutputStream()
            listOf("", tenantId, userId, deviceId).forEach { value ->
                require(value.length in 1..256 && value.none { it.isISOControl() }) { "mls_vault_binding_invalid" }
                val bytes = value.toByteArray(StandardCharsets.UTF_8)
                // ByteBuffer is big-endian by default and the prefix counts UTF-8 bytes, not
                // characters: "ab" becomes 00 00 00 02 61 62, so ("ab","c") and ("a","bc") encode
                // differently.
                output.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
                output.write(bytes)
            }
            return output.toByteArray()
        }

        fun sha256Hex(value: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { byte -> "".format(byte.toInt() and 0xFF) }
    }
}
