// Stand-in for the app's update server (the host of BuildConfig.UPDATE_MANIFEST_URL): serves the
// files a tester puts under [root] (dl/manifest.json, the APK it names) over TLS on loopback, with
// the test certificate of src/test/resources/stand-in-tls.p12. The run maps the host to loopback
// (jdk.net.hosts.file) and trusts that certificate (javax.net.ssl.trustStore), see pom.xml.
package com.meldenor.stream.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val root: File, port: Int = 443) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            UpdateServer::class.java.getResourceAsStream("/stand-in-tls.p12").use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (exchange.requestMethod == "GET" && file.isFile && file.startsWith(root.canonicalFile)) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
