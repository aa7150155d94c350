// Stand-in for an SRT ingest server, on loopback for the tests and the README's command: answers each
// caller's handshake, ACKs the data it receives (with the RTT measured from the caller's ACKACKs),
// NAKs gaps in the sequence and counts what it receives.
package com.meldenor.stream.stubservers

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class SrtListener(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort
    val bytesReceived = AtomicLong()

    private class Peer(val socketId: Int, var expected: Int, var address: SocketAddress) {
        var bytes = 0L
        var lastAckNs = 0L
        var ackNo = 0
        var rttUs = 100_000
        val acksSent = HashMap<Int, Long>()
    }

    /** Callers by the socket id this listener gave them; a caller whose address changes keeps its stream. */
    private val peers = HashMap<Int, Peer>()

    init {
        socket.receiveEach("srt-listener", ::serve)
        println("SRT listener on 127.0.0.1:${this.port}")
    }

    private fun serve(packet: DatagramPacket) {
        val b = ByteBuffer.wrap(packet.data)
        val from = packet.socketAddress
        val now = System.nanoTime()
        val type = b.getShort(0).toInt() and 0xFFFF
        if (type == 0x8000) {
            // Every handshake packet gets one reply at once, with no cookie check, unlike SRT,
            // which answers an induction first and a conclusion after it.
            if (packet.length >= 72) handshake(from, b, packet.length)
            return
        }
        val peer = peers[b.getInt(12)] ?: return
        peer.address = from
        when (type) {
            0x8006 -> peer.acksSent.remove(b.getInt(4))?.let { sent ->
                peer.rttUs = (7 * peer.rttUs + ((now - sent) / 1000).toInt()) / 8
            }
            0x8005 -> peers.remove(b.getInt(12))?.let { println("SRT: $from closed after ${it.bytes} bytes") }
            else -> if (type < 0x8000) onData(peer, b, packet.length, now)
        }
    }

    private fun handshake(from: SocketAddress, b: ByteBuffer, length: Int) {
        val callerId = b.getInt(40)
        val id = peers.entries.firstOrNull { it.value.socketId == callerId }?.key ?: (peers.keys.maxOrNull() ?: 0) + 1
        val peer = peers.getOrPut(id) { Peer(callerId, b.getInt(24), from) }
        val streamId = String(b.array(), 72, b.getInt(68).coerceIn(0, length - 72))
        println("SRT: handshake from $from, streamid '$streamId', latency ${b.getInt(64)} ms")
        val reply = b.array().copyOf(64)
        ByteBuffer.wrap(reply).putInt(12, peer.socketId).putInt(40, id)
        socket.send(DatagramPacket(reply, reply.size, from))
    }

    private fun onData(peer: Peer, b: ByteBuffer, length: Int, now: Long) {
        bytesReceived.addAndGet(length.toLong())
        peer.bytes += length
        val seq = b.getInt(0) and MASK
        val gap = (seq - peer.expected) and MASK
        if (gap in 1..0x3FFFFFFF) {
            val last = (seq - 1) and MASK
            val nak = ByteBuffer.allocate(24).putShort(0x8003.toShort()).putShort(0).putInt(0).putInt(0)
                .putInt(peer.socketId).putInt(peer.expected or Int.MIN_VALUE).putInt(last)
            socket.send(DatagramPacket(nak.array(), 24, peer.address))
        }
        // The expected number moves past a gap, so later ACKs also cover packets that never came,
        // whereas SRT acknowledges only up to the first missing packet.
        if (gap < 0x40000000) peer.expected = (seq + 1) and MASK
        if (now - peer.lastAckNs < 10_000_000L) return
        peer.lastAckNs = now
        peer.ackNo++
        if (peer.acksSent.size > 1000) peer.acksSent.clear()
        peer.acksSent[peer.ackNo] = now
        // The RTT variance is always half the RTT and the free buffer always 8192, where SRT
        // reports measured values.
        val ack = ByteBuffer.allocate(32).putShort(0x8002.toShort()).putShort(0).putInt(peer.ackNo).putInt(0)
            .putInt(peer.socketId).putInt(peer.expected).putInt(peer.rttUs).putInt(peer.rttUs / 2).putInt(8192)
        socket.send(DatagramPacket(ack.array(), 32, peer.address))
    }

    override fun close() = socket.close()

    private companion object {
        const val MASK = 0x7FFFFFFF
    }
}

/** Hands each datagram this socket receives to [handle], on a daemon thread, until the socket is closed. */
internal fun DatagramSocket.receiveEach(name: String, handle: (DatagramPacket) -> Unit) = thread(isDaemon = true, name = name) {
    val packet = DatagramPacket(ByteArray(2048), 2048)
    while (true) {
        try {
            packet.length = 2048
            receive(packet)
            handle(packet)
        } catch (e: IOException) {
            if (isClosed) return@thread
        }
    }
}
