// Stand-in for an RTMP ingest server, on loopback for the tests and the README's command: accepts
// publishers, answers the RTMP handshake (S0/S1/S2 for C0/C1, then reads C2) and counts what each
// one writes after it.
package com.meldenor.stream.stubservers

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class RtmpSink(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val bytesReceived = AtomicLong()

    init {
        thread(isDaemon = true, name = "rtmp-sink") {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { return@thread }
                thread(isDaemon = true, name = "rtmp-publisher") { serve(client) }
            }
        }
        println("RTMP sink on 127.0.0.1:${this.port}")
    }

    private fun serve(client: Socket) = try { publish(client) } catch (e: IOException) { println("RTMP: ${e.message}") }

    private fun publish(client: Socket) = client.use {
        val input = DataInputStream(it.getInputStream())
        val c0c1 = ByteArray(1 + HANDSHAKE).also(input::readFully)
        val s1 = ByteArray(HANDSHAKE).also { s1 -> ThreadLocalRandom.current().nextBytes(s1) }
        it.getOutputStream().write(byteArrayOf(3) + s1 + c0c1.copyOfRange(1, c0c1.size))
        input.readFully(ByteArray(HANDSHAKE))
        println("RTMP: publisher ${it.remoteSocketAddress} connected")
        var total = 0L
        val buf = ByteArray(8192)
        // After the handshake the sink only reads and counts bytes and never answers the
        // publisher's connect or publish commands, unlike a real RTMP server, which replies to
        // them.
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            bytesReceived.addAndGet(n.toLong())
        }
        println("RTMP: publisher ${it.remoteSocketAddress} closed after $total bytes")
    }

    override fun close() = server.close()

    private companion object {
        const val HANDSHAKE = 1536
    }
}
