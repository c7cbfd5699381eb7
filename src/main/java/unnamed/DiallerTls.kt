/*
 * Makes the process's HTTPS connections trust the dialler's certificate besides the system's CAs,
 * or puts back the defaults that stood before the first install.
 */
package unnamed

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object DiallerTls {

    // The defaults from before the first install.
    private var original: Pair<SSLSocketFactory, SSLContext>? = null

    /** Throws on a malformed PEM when [enabled], leaving the defaults as they were. */
    fun install(certPem: String, enabled: Boolean) {
        val (factory, context) = original
            ?: (HttpsURLConnection.getDefaultSSLSocketFactory() to SSLContext.getDefault()).also { original = it }
        if (!enabled) {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            SSLContext.setDefault(context)
            return
        }
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(certPem.byteInputStream())
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        system.trustManagers.filterIsInstance<X509TrustManager>().first().acceptedIssuers
            .forEachIndexed { i, ca -> store.setCertificateEntry("ca$i", ca) }
        store.setCertificateEntry("dialler", cert)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }
}
