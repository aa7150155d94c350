// Stand-in support, not app code: the TLS identity every loopback stand-in server presents
// (src/test/resources/stubs/tls.p12, valid for each host name in stubs/hosts). The run trusts it
// through javax.net.ssl.trustStore (stubs/trust.p12), set in pom.xml's surefire argLine.
package com.meldenor.stubs

import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

object StubTls {
    private const val PASSWORD = "stubpass"

    val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply {
            StubTls::class.java.getResourceAsStream("/stubs/tls.p12")!!.use { load(it, PASSWORD.toCharArray()) }
        }
    }

    val serverContext: SSLContext by lazy {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    val serverSocketFactory: SSLSocketFactory get() = serverContext.socketFactory

    /** The loopback address the run's hosts file gives [host]. */
    fun addressOf(host: String): InetAddress = InetAddress.getByName(host)
}
