// Stand-in for the app's update server (the host of BuildConfig.UPDATE_MANIFEST_URL): serves the
// files a tester puts under [root] (dl/manifest.json, the APK it names) over TLS on the loopback
// address the run's hosts file gives downloads.example, with the stand-ins' certificate (StubTls).
package com.meldenor.stream.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.meldenor.stubs.StubTls
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val root: File, port: Int = 443) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(StubTls.addressOf("downloads.example"), port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(StubTls.serverContext)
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
