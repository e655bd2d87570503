// Stand-in for Android's hardware keystore (tests and the start command): a JCA provider named "AndroidKeyStore" with an in-memory KeyStore and the AES and EC key generators the app asks for.
package app.superchat.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore". [install] registers this one: keys live in memory for the
 * life of the JVM and ignore every use restriction of their KeyGenParameterSpec except the alias
 * and the key size. The KeyInfo of an EC key reports it as held in a trusted environment, as the
 * device's keystore does for the signing keys that require one.
 */
object AndroidKeyStoreStandIn {
    private const val Name = "AndroidKeyStore"
    private val entries = ConcurrentHashMap<String, Any>()

    fun install() {
        if (Security.getProvider(Name) != null) return
        Security.addProvider(
            object : Provider(Name, "1.0", "In-memory stand-in for the Android keystore") {
                init {
                    putService(service("KeyStore", Name) { Store() })
                    putService(service("KeyGenerator", "AES") { AesGenerator() })
                    putService(service("KeyPairGenerator", "EC") { EcGenerator() })
                    putService(service("KeyFactory", "EC") { EcKeyFactory() })
                }

                private fun service(type: String, algorithm: String, create: () -> Any) =
                    object : Service(this, type, algorithm, "${AndroidKeyStoreStandIn::class.java.name}.$type", null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = create()
                    }
            },
        )
    }

    private fun alias(params: AlgorithmParameterSpec?): String =
        (params as? KeyGenParameterSpec)?.keystoreAlias ?: throw IllegalArgumentException("KeyGenParameterSpec expected")

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        // Returns the raw public key encoding, whereas the device's keystore gives a real
        // self-signed X.509 certificate that verify can check.
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString(): String = "stand-in certificate"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyPair -> entry.private
            is Key -> entry
            else -> null
        }

        // Entries need no password, as in the device's keystore.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = when (val entry = entries[alias]) {
            is KeyPair -> KeyStore.PrivateKeyEntry(entry.private, arrayOf(PublicKeyCertificate(entry.public)))
            is SecretKey -> KeyStore.SecretKeyEntry(entry)
            else -> null
        }

        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Reports the current time on every call, whereas the device's keystore returns the time
         * the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is SecretKey || chain.isNullOrEmpty()) key else KeyPair(chain[0].publicKey, key as java.security.PrivateKey)
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec expected")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec expected")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = alias(params)
            bits = (params as KeyGenParameterSpec).keySize.takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }

        /**
         * The key is a plain SecretKeySpec whose bytes getEncoded returns, whereas keys from the
         * device's keystore do not export their material.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { entries[checkNotNull(alias)] = it }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec expected")
        /**
         * Only the alias is kept: the curve is always secp256r1, whatever curve or key size the
         * spec names, unlike the device's keystore, which honours them.
         */
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = alias(params)
        }

        // The first provider that generates EC keys (Conscrypt under Robolectric, whose SunEC finds
        // no curve parameters).
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
                .also { entries[checkNotNull(alias)] = it }
    }

    private class EcKeyFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            require(keySpec == KeyInfo::class.java) { "KeyInfo expected" }
            val alias = entries.entries.first { (it.value as? KeyPair)?.private == key }.key
            // Size 256, SIGN only and SHA-256 are fixed here for every EC key, whereas the
            // device's keystore reports the properties the key was generated with.
            val info = KeyInfo(
                alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null, KeyProperties.PURPOSE_SIGN,
                emptyArray(), emptyArray(), arrayOf(KeyProperties.DIGEST_SHA256), emptyArray(),
                false, 0, 0, false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1,
            )
            return keySpec.cast(info)
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): java.security.PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
    }
}
