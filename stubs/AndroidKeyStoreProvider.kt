// Stand-in for the phone's hardware-backed Android Keystore, a device that Robolectric does not
// supply: a JCA provider "AndroidKeyStore" that holds AES keys by alias in memory and makes them
// with the JDK's own AES, so MainActivity's AES/GCM seal and unseal run unchanged. Host's part only.
package info.dorlavia.passwords

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        private val keys = HashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Keys live only in this process's map, so an alias not generated since the JVM started
         * gives null; the real Android Keystore keeps keys across app restarts.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineGetCertificateChain(alias: String) = unsupported()
        override fun engineGetCertificate(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate?) = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * Only the key size and alias are read from the spec. The Android Keystore also enforces
         * the spec's purposes, block modes and any user-authentication requirement, which keys
         * made here never do.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
                .also { keys[spec.keystoreAlias] = it }
    }
}
