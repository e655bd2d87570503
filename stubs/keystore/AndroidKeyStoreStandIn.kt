// Stand-in for Android's hardware keystore (tests and the start command): a JCA provider named "AndroidKeyStore" with an in-memory KeyStore and the AES and EC key generators the app asks for.
package app.superchat.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore". [install] registers this one: keys live in memory for the
 * life of the JVM, are never hardware-backed and ignore every use restriction of their
 * KeyGenParameterSpec except the alias and the key size.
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

        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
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

        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { entries[checkNotNull(alias)] = it }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec expected")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = alias(params)
        }

        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC", "SunEC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
                .also { entries[checkNotNull(alias)] = it }
    }
}
