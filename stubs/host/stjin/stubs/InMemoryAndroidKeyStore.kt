// Stand-in for the device's Android keystore, which Robolectric lacks: an in-memory
// java.security.Provider named "AndroidKeyStore" with a KeyStore of that type and an AES
// KeyGenerator that, given an android.security.keystore.KeyGenParameterSpec, makes a key of the
// spec's size and keeps it under spec.keystoreAlias. Keys are plain AES SecretKeySpecs, so
// "AES/GCM/NoPadding" from the JDK's own provider works with them (as security-crypto and tink use
// them). Keys live as long as this class does (one Robolectric sandbox).
package host.stjin.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class InMemoryAndroidKeyStore : Provider(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore") {

    init {
        putService(SpiService(this, "KeyStore", NAME, KeyStoreSpiImpl::class.java.name) { KeyStoreSpiImpl() })
        // Only an AES KeyGenerator is offered here; the device keystore also provides HMAC key
        // generators and RSA and EC KeyPairGenerators, which this stub lacks.
        putService(SpiService(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name) { AesKeyGeneratorSpi() })
    }

    private class SpiService(provider: Provider, type: String, algorithm: String, className: String, private val factory: () -> Any) :
        Service(provider, type, algorithm, className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = factory()
    }

    private class Entry(val key: SecretKey, val created: Date)

    class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore can't be stored")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val secret = key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys are kept")
            keys[alias] = Entry(secret, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not supported")

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
    }

    class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val keySpec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got $params")
            val size = if (keySpec.keySize > 0) keySpec.keySize else 256
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $size")
            // Only the spec's key size and alias are used later; its purposes, block modes,
            // paddings and user-authentication rules are ignored, whereas the device keystore
            // enforces them on each use of the key.
            spec = keySpec
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val keySpec = spec ?: throw IllegalStateException("KeyGenerator not initialized")
            val size = if (keySpec.keySize > 0) keySpec.keySize else 256
            val bytes = ByteArray(size / 8).also { random.nextBytes(it) }
            // A plain SecretKeySpec gives its raw bytes from getEncoded() and works with any
            // provider's Cipher, unlike a device keystore key, whose getEncoded() returns null and
            // which is used only through the AndroidKeyStore provider.
            val key = SecretKeySpec(bytes, "AES")
            keys[keySpec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The device's keys, by alias. */
        private val keys = ConcurrentHashMap<String, Entry>()

        /**
         * Adds the provider once. A provider of this name from another class loader (an earlier
         * Robolectric sandbox) is replaced, since its key generator can't read this loader's specs.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is InMemoryAndroidKeyStore) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(InMemoryAndroidKeyStore())
        }
    }
}
