// Host stand-in for the meeting backend: its self-signed TLS certificate and the trust store the
// client JVM reads it from.
package meetingserver

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

/**
 * The certificate of the stand-in's HTTPS/WSS server, for `api.meet.test`, `socket-edge.meet.test`
 * and `localhost`. It is made once per JVM: the JVM reads its trust store once, so a server started
 * again (another class loader of the same JVM) reuses the saved certificate.
 */
internal object Tls {
    const val ALIAS = "meet"
    const val PASSWORD = "changeit"

    /** Where the trust store goes unless `javax.net.ssl.trustStore` names another file. */
    private const val DEFAULT_TRUST_STORE = "target/tls/truststore.jks"

    /** The system property naming the saved key store of this JVM. */
    private const val KEY_STORE_PROPERTY = "meetingserver.keystore"

    val keyStore: KeyStore by lazy {
        val saved = System.getProperty(KEY_STORE_PROPERTY)?.let(::File)?.takeIf { it.exists() }
        if (saved != null) {
            KeyStore.getInstance(saved, PASSWORD.toCharArray())
        } else {
            val keyStore = buildKeyStore {
                certificate(ALIAS) {
                    password = PASSWORD
                    domains = listOf("api.meet.test", "socket-edge.meet.test", "localhost")
                    ipAddresses = listOf(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
                }
            }
            val trustStore = writeTrustStore(keyStore)
            val file = File(trustStore.parentFile, "meetingserver-keystore.jks")
            keyStore.saveToFile(file, PASSWORD)
            System.setProperty(KEY_STORE_PROPERTY, file.path)
            keyStore
        }
    }

    /**
     * Saves the certificate as a JKS trust store at the file `javax.net.ssl.trustStore` names (set
     * there, with its password, when the JVM was started without them). It must be there before
     * the first TLS client of the JVM is built.
     */
    private fun writeTrustStore(keyStore: KeyStore): File {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: File(DEFAULT_TRUST_STORE).absolutePath.also {
            System.setProperty("javax.net.ssl.trustStore", it)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
        val file = File(path).absoluteFile
        file.parentFile?.mkdirs()
        val trustStore = KeyStore.getInstance("JKS")
        trustStore.load(null, null)
        trustStore.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        file.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        return file
    }
}
