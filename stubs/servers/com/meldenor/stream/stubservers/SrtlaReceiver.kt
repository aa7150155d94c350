// Stand-in for an SRTLA receiver (as srtla_rec serves bonded uplinks), on loopback for the tests and
// the README's command: registers groups and links (REG1 → REG2 with the group id, REG2 → REG3,
// REG_NGP for a group it doesn't know), echoes keepalives, forwards each link's SRT packets to one SRT
// listener, SRTLA-ACKs the data every ten packets, and sends the listener's replies back: SRT ACKs to
// every link of the group, the rest to the link heard last.
package com.meldenor.stream.stubservers

import com.meldenor.stream.core.streaming.SrtlaPacket
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ThreadLocalRandom

class SrtlaReceiver(private val srtPort: Int, port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    private inner class Group(val id: ByteArray) {
        val links = LinkedHashMap<SocketAddress, MutableList<Int>>()
        @Volatile var last: SocketAddress? = null
        var bytes = 0L
        val upstream = DatagramSocket().apply { connect(InetSocketAddress(InetAddress.getLoopbackAddress(), srtPort)) }

        init {
            upstream.receiveEach("srtla-group") { packet ->
                val isAck = (packet.data[0].toInt() and 0xFF) == 0x80 && packet.data[1].toInt() == 2
                val targets = synchronized(groups) { if (isAck) links.keys.toList() else listOfNotNull(last) }
                for (to in targets) socket.send(DatagramPacket(packet.data, packet.length, to))
            }
        }
    }

    private val groups = ArrayList<Group>()

    init {
        socket.receiveEach("srtla-receiver") { handle(it.socketAddress, it.data, it.length) }
        println("SRTLA receiver on 127.0.0.1:${this.port} → SRT 127.0.0.1:$srtPort")
    }

    private fun handle(from: SocketAddress, buf: ByteArray, length: Int) {
        if (length < 2) return
        val type = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
        when {
            type == SrtlaPacket.TYPE_REG1 && length == 2 + SrtlaPacket.ID_LEN -> {
                val id = buf.copyOfRange(2, 2 + SrtlaPacket.ID_HALF_LEN) +
                    ByteArray(SrtlaPacket.ID_HALF_LEN).also { ThreadLocalRandom.current().nextBytes(it) }
                // Groups and their links stay until close, and idle ones are never timed out as
                // srtla_rec does.
                synchronized(groups) { groups.add(Group(id)) }
                println("SRTLA: group registered by $from")
                reply(from, SrtlaPacket.TYPE_REG2, id)
            }
            type == SrtlaPacket.TYPE_REG2 && length == 2 + SrtlaPacket.ID_LEN -> {
                val id = buf.copyOfRange(2, length)
                val group = synchronized(groups) {
                    groups.firstOrNull { it.id.contentEquals(id) }?.also { it.links.getOrPut(from) { ArrayList() } }
                }
                if (group == null) {
                    reply(from, SrtlaPacket.TYPE_REG_NGP)
                } else {
                    println("SRTLA: link $from registered")
                    reply(from, SrtlaPacket.TYPE_REG3)
                }
            }
            type == SrtlaPacket.TYPE_KEEPALIVE -> socket.send(DatagramPacket(buf, length, from))
            type < SrtlaPacket.TYPE_KEEPALIVE -> forward(from, buf, length)
        }
    }

    private fun forward(from: SocketAddress, buf: ByteArray, length: Int) {
        val (group, ack) = synchronized(groups) {
            val group = groups.firstOrNull { from in it.links } ?: return
            group.last = from
            group.bytes += length
            val seqs = group.links.getValue(from)
            if (buf[0] >= 0) seqs.add(ByteBuffer.wrap(buf).getInt(0))
            group to if (seqs.size < 10) null else seqs.toList().also { seqs.clear() }
        }
        group.upstream.send(DatagramPacket(buf, length))
        if (ack != null) {
            val out = ByteBuffer.allocate(4 + 4 * ack.size).putShort(SrtlaPacket.TYPE_ACK.toShort()).putShort(0)
            ack.forEach { out.putInt(it) }
            socket.send(DatagramPacket(out.array(), out.capacity(), from))
        }
        if ((buf[0].toInt() and 0xFF) == 0x80 && buf[1].toInt() == 5) println("SRTLA: group forwarded ${group.bytes} bytes")
    }

    private fun reply(to: SocketAddress, type: Int, body: ByteArray = ByteArray(0)) {
        val out = byteArrayOf((type ushr 8).toByte(), type.toByte()) + body
        socket.send(DatagramPacket(out, out.size, to))
    }

    override fun close() {
        socket.close()
        synchronized(groups) { groups.forEach { it.upstream.close() } }
    }
}
