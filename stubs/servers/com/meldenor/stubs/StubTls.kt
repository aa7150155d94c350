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

    val serverSocketFactory: SSLSocketFactory by lazy {
        val keyStore = KeyStore.getInstance("PKCS12")
        StubTls::class.java.getResourceAsStream("/stubs/tls.p12")!!.use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory
    }

    /** The loopback address the run's hosts file gives [host]. */
    fun addressOf(host: String): InetAddress = InetAddress.getByName(host)
}
