/*
 * Keeps one user's app-lock PIN in private shared preferences as a salted PBKDF2-SHA256 hash,
 * along with a failure throttle and an optional biometric unlock backed by an Android Keystore
 * AES-GCM key. Most operations first compare the stored user id with the caller's, so data saved
 * for another user reads as unset or is left alone. Biometric use is two-step: a begin call
 * returns an initialised cipher for the caller to authenticate, and the matching complete call
 * runs it. Enrollment encrypts a fixed marker, and unlock decrypts it and compares. A failure on
 * the biometric path drops the key and the envelope, leaving only the PIN.
 */
package app.superchat

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

internal class AndroidAppLockStore(context: Context) {
    /**
     * The preferences come from the application context, not the context passed in.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences(Name, Context.MODE_PRIVATE)

    /**
     * A null or different user id gives both flags false. Biometric counts as enabled only when
     * the flag and both the ciphertext and IV entries exist.
     */
    fun snapshot(userId: String?): AppLockSnapshot {
        val owned = userId != null && preferences.getString(UserId, null) == userId
        return AppLockSnapshot(
            configured = owned && preferences.contains(PinHash),
            biometricEnabled = owned &&
                preferences.getBoolean(BiometricEnabled, false) &&
                preferences.contains(BiometricCiphertext) &&
                preferences.contains(BiometricIv),
        )
    }

    fun setPin(userId: String, pin: String) {
        // The PIN must have 4 to 6 characters, each passing Char.isDigit. For example "1234"
        // passes, while "123" or "12a4" throws IllegalArgumentException.
        require(pin.length in 4..6 && pin.all(Char::isDigit)) { "app_lock_pin_invalid" }
        // The keystore alias is derived from the previous owner's id, so that key is deleted
        // before the id is overwritten.
        preferences.getString(UserId, null)?.let(::deleteBiometricKey)
        // A fresh random 16-byte salt means the same PIN hashes differently on each call.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt)
        // One synchronous commit replaces the owner and hash, turns off biometrics and zeroes the
        // throttle together.
        val saved = preferences.edit()
            .putString(UserId, userId)
            .putString(PinSalt, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(PinHash, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putBoolean(BiometricEnabled, false)
            .remove(BiometricCiphertext)
            .remove(BiometricIv)
            .putInt(FailedAttempts, 0)
            .putLong(LockedUntil, 0)
            .putLong(LastAttempt, 0)
            .commit()
        check(saved) { "app_lock_write_failed" }
    }

    fun verifyPin(
        userId: String,
        pin: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): AppLockPinVerification {
        // An unknown user gets Rejected(0) without touching the throttle.
        if (preferences.getString(UserId, null) != userId) return AppLockPinVerification.Rejected(0)
        val throttle = throttleState()
        val remainingMillis = appLockThrottleBeforeAttempt(throttle, nowEpochMillis)
        if (remainingMillis > 0) {
            // The remaining time is rounded up to whole seconds, so 1500 ms gives 2 and 1000 ms
            // gives 1.
            return AppLockPinVerification.Throttled((remainingMillis + 999) / 1000)
        }
        val saltText = preferences.getString(PinSalt, null) ?: return AppLockPinVerification.Rejected(0)
        val salt = Base64.decode(saltText, Base64.NO_WRAP) ?: return AppLockPinVerification.Rejected(0)
        val expected = preferences.getString(PinHash, null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: return AppLockPinVerification.Rejected(0)
        val candidate = derive(pin, salt)
        // This compares the stored and derived hashes with MessageDigest.isEqual instead of
        // element by element.
        if (MessageDigest.isEqual(expected, candidate)) {
            // A correct PIN resets failures and lock times to the defaults.
            persistThrottle(AppLockThrottleState())
            return AppLockPinVerification.Success
        }
        // The failure is stored before returning, so the count survives even if the caller stops
        // here.
        val nextThrottle = appLockThrottleAfterFailure(throttle, nowEpochMillis)
        persistThrottle(nextThrottle)
        val nextRemainingMillis = appLockThrottleBeforeAttempt(nextThrottle, nowEpochMillis)
        if (nextRemainingMillis > 0) {
            return AppLockPinVerification.Throttled((nextRemainingMillis + 999) / 1000)
        }
        // Attempts left before the next lockout.
        return AppLockPinVerification.Rejected(AppLockFailuresBeforeDelay - (nextThrottle.failures % AppLockFailuresBeforeDelay))
    }

    fun beginBiometricEnrollment(userId: String): Cipher? {
        // Enrollment needs this user to already own a stored PIN hash.
        if (preferences.getString(UserId, null) != userId || !preferences.contains(PinHash)) return null
        // Any earlier biometric key and envelope are discarded before a new enrollment.
        disableBiometric(userId)
        // Any failure creating the key or initialising the cipher returns null, and because of the
        // reset above no biometric state remains.
        return runCatching {
            Cipher.getInstance(CipherTransformation).apply {
                init(Cipher.ENCRYPT_MODE, createBiometricKey(userId))
            }
        }.getOrNull()
    }

    fun completeBiometricEnrollment(userId: String, cipher: Cipher): Boolean {
        val stored = runCatching {
            // The IV is read after the cipher runs and is saved with the envelope for decryption
            // later.
            val envelope = cipher.finishAppLockBiometricOperation(BiometricMarker)
            val iv = cipher.iv
            // Both an empty envelope and an IV outside 12 to 32 bytes count as failures.
            require(envelope.isNotEmpty() && iv.size in 12..32) { "app_lock_biometric_envelope_invalid" }
            check(
                preferences.edit()
                    .putString(BiometricCiphertext, Base64.encodeToString(envelope, Base64.NO_WRAP))
                    .putString(BiometricIv, Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putBoolean(BiometricEnabled, true)
                    .commit(),
            )
        }.onFailure { logBiometricFailure("enrollment", it) }
        // The encrypted marker is kept so that unlocking can prove the key really decrypts it.
        if (stored.isFailure) disableBiometric(userId)
        // True only when the envelope, IV and enabled flag were all committed.
        return stored.isSuccess
    }

    fun beginBiometricUnlock(userId: String): Cipher? {
        // The cipher is only built when snapshot reports biometric enabled for this user.
        if (!snapshot(userId).biometricEnabled) return null
        return try {
            val iv = Base64.decode(preferences.getString(BiometricIv, null), Base64.NO_WRAP)
            Cipher.getInstance(CipherTransformation).apply {
                // Decryption reuses the enrollment IV with a 128-bit tag.
                init(Cipher.DECRYPT_MODE, biometricKey(userId), GCMParameterSpec(GcmTagBits, iv))
            }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // The key is invalidated when the biometric enrollment changes.
            disableBiometric(userId)
            null
        } catch (_: Exception) {
            // Any other failure, including a missing key, also drops biometric unlock.
            disableBiometric(userId)
            null
        }
    }

    fun completeBiometricUnlock(userId: String, cipher: Cipher): Boolean {
        val unlocked = runCatching {
            // A missing ciphertext throws inside runCatching and counts as a failed unlock.
            val envelope = Base64.decode(preferences.getString(BiometricCiphertext, null), Base64.NO_WRAP)!!
            MessageDigest.isEqual(cipher.finishAppLockBiometricOperation(envelope), BiometricMarker)
        }.onFailure { logBiometricFailure("unlock", it) }.getOrDefault(false)
        // Every failed unlock deletes the key and envelope, so biometrics must be enrolled again.
        if (!unlocked) disableBiometric(userId)
        return unlocked
    }

    fun disableBiometric(userId: String) {
        // Calls for a user who does not own the store change nothing.
        if (preferences.getString(UserId, null) != userId) return
        deleteBiometricKey(userId)
        preferences.edit()
            .putBoolean(BiometricEnabled, false)
            .remove(BiometricCiphertext)
            .remove(BiometricIv)
            .commit()
    }

    fun clear(userId: String) {
        if (preferences.getString(UserId, null) != userId) return
        deleteBiometricKey(userId)
        // Clearing removes every entry, including the PIN, the owner id and the throttle.
        preferences.edit().clear().commit()
    }

    /**
     * Negative stored values are read as 0.
     */
    private fun throttleState() = AppLockThrottleState(
        failures = preferences.getInt(FailedAttempts, 0).coerceAtLeast(0),
        lockedUntilEpochMillis = preferences.getLong(LockedUntil, 0).coerceAtLeast(0),
        lastAttemptEpochMillis = preferences.getLong(LastAttempt, 0).coerceAtLeast(0),
    )

    private fun persistThrottle(value: AppLockThrottleState) {
        preferences.edit()
            .putInt(FailedAttempts, value.failures)
            .putLong(LockedUntil, value.lockedUntilEpochMillis)
            .putLong(LastAttempt, value.lastAttemptEpochMillis)
            .commit()
    }

    /**
     * AndroidKeyStore has to be loaded before lookup, and a missing or non-secret entry throws.
     */
    private fun biometricKey(userId: String): SecretKey =
        (KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            .getKey(biometricKeyAlias(userId), null) as? SecretKey)
            ?: error("app_lock_biometric_key_missing")

    /**
     * This creates a 256-bit AES-GCM key that needs user authentication on each use and is
     * invalidated when biometric enrollment changes.
     */
    private fun createBiometricKey(userId: String): SecretKey =
        KeyGenerator.getInstance("AES", AndroidKeyStore).run {
            val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            val base = KeyGenParameterSpec.Builder(biometricKeyAlias(userId), purposes)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A timeout of 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric for every
                // use.
                base.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                base.setUserAuthenticationValidityDurationSeconds(-1)
            }
            init(base.build())
            generateKey()
        }

    private fun deleteBiometricKey(userId: String) {
        // Deletion errors are ignored, so calling this when no key exists is harmless.
        runCatching {
            KeyStore.getInstance(AndroidKeyStore).apply { load(null) }.deleteEntry(biometricKeyAlias(userId))
        }
    }

    private fun biometricKeyAlias(userId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
        // The first 12 digest bytes encode to 16 URL-safe Base64 characters without padding.
        val suffix = Base64.encodeToString(digest.copyOf(12), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return "superchat.app-lock.biometric.v1.$suffix"
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        // This uses 180,000 iterations and a 256-bit output, giving a 32-byte hash.
        val spec = PBEKeySpec(pin.toCharArray(), salt, Iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The spec's copy of the PIN characters is cleared even when derivation throws.
            spec.clearPassword()
        }
    }

    private companion object {
        const val Name = "superchat_app_lock"
        const val UserId = "user_id"
        const val PinSalt = "pin_salt"
        const val PinHash = "pin_hash"
        const val BiometricEnabled = "biometric_enabled"
        const val BiometricCiphertext = "biometric_ciphertext"
        const val BiometricIv = "biometric_iv"
        const val FailedAttempts = "failed_attempts"
        const val LockedUntil = "locked_until"
        const val LastAttempt = "last_attempt"
        const val CipherTransformation = "AES/GCM/NoPadding"
        const val AndroidKeyStore = "AndroidKeyStore"
        const val Iterations = 180_000
        const val GcmTagBits = 128
        /**
         * This is the fixed plaintext encrypted at enrollment and compared after decryption.
         */
        val BiometricMarker = "superchat-app-lock-v1".toByteArray(Charsets.US_ASCII)
    }
}
