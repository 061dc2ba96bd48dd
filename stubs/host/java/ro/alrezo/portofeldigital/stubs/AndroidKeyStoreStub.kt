// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" (an in-memory KeyStore and an AES KeyGenerator that accepts
// KeyGenParameterSpec), installed once per JVM before the app runs, as the platform does.
package ro.alrezo.portofeldigital.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Security.getProvider(NAME) == null) Security.addProvider(object : Provider(NAME, "1.0", "Keystore stand-in") {
            init {
                putService(Service(this, "KeyStore", NAME, StubKeyStore::class.java.name, null, null))
                putService(Service(this, "KeyGenerator", "AES", StubAesKeyGenerator::class.java.name, null, null))
            }
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys: MutableMap<String, Key> = ConcurrentHashMap()
    }
}

class StubKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStub.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of each call, whereas the device keystore returns the date the entry was
     * stored.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { keys[alias] = SecretKeySpec(key, "AES") }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Keeps each generated key under the spec's alias, as the device keystore does. */
class StubAesKeyGenerator : KeyGeneratorSpi() {
    private var alias = "default"
    private var bits = 256
    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
    }
    /**
     * Gives a plain SecretKeySpec whose bytes can be read and ignores the spec's purposes, block
     * modes and paddings; keys from the device keystore do not expose their material and can be
     * used only as the spec allowed.
     */
    override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { AndroidKeyStoreStub.keys[alias] = it }
}
