package com.meldenor.stream.core.streaming

import kotlin.collections.ArrayList

// Pure SRTLA v1 / SRT wire helpers. Packets are classified by the 16-bit word at offset 0.
object SrtlaPacket {
    // SRTLA control families (ids 0x9000..0x9212). SRT families (< 0x9000).
    const val TYPE_KEEPALIVE = 0x9000   // SRTLA_TYPE_KEEPALIVE
    const val TYPE_ACK = 0x9100         // SRTLA_TYPE_ACK (ids echoed by server)
    const val TYPE_REG1 = 0x9200        // SRTLA_TYPE_REG1
    const val TYPE_REG2 = 0x9201        // SRTLA_TYPE_REG2
    const val TYPE_REG3 = 0x9202        // SRTLA_TYPE_REG3
    const val TYPE_REG_ERR = 0x9210     // SRTLA_TYPE_REG_ERR
    const val TYPE_REG_NGP = 0x9211     // SRTLA_TYPE_REG_NGP
    const val TYPE_REG_NAK = 0x9212     // SRTLA_TYPE_REG_NAK
    const val ID_LEN = 256              // SRTLA_IDLEN
    const val ID_HALF_LEN = ID_LEN / 2  // SRTLA_IDLEN/2

    // SRT control type of ACK packets.
    const val SRT_TYPE_ACK = 0x0002

    // SRTLA control word range and the SRT control flag.
    private const val SRTLA_MIN = 0x9000
    private const val SRTLA_MAX = 0x9212
    private const val SRT_CONTROL_FLAG = 0x8000

    // Big-endian u16 type word at offset 0, or -1 when len is below 2 or beyond the array. `len`
    // bounds a packet parsed out of a larger reused receive buffer (defaults to the whole array).
    fun word0(p: ByteArray, len: Int = p.size): Int {
        // Rejecting a len beyond the array keeps a stale length from reading past the buffer.
        if (len < 2 || len > p.size) return -1
        return ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
    }

    // SRTLA control families only: any word in the SRTLA id band 0x9000..0x9212.
    fun isSrtlaControl(p: ByteArray, len: Int = p.size) = word0(p, len) in SRTLA_MIN..SRTLA_MAX

    // The exact SRTLA family word 0x9000..0x9212, or -1 for non-SRTLA.
    fun srtlaType(p: ByteArray, len: Int = p.size): Int =
        word0(p, len).takeIf { it in SRTLA_MIN..SRTLA_MAX } ?: -1

    // SRT packet: type word below the SRTLA band.
    fun isSrt(p: ByteArray, len: Int = p.size): Boolean {
        val w = word0(p, len)
        // Covers SRT data words (below 0x8000) and SRT control words up to the SRTLA band.
        return w >= 0 && w < SRTLA_MIN
    }

    fun isSrtData(p: ByteArray, len: Int = p.size): Boolean {
        val w = word0(p, len)
        // Data packets have the top bit clear, so their word is below 0x8000.
        return w >= 0 && w < SRT_CONTROL_FLAG
    }

    // SRT control packets such as ACK/ACKACK use the MSB control flag.
    fun isSrtControl(p: ByteArray, len: Int = p.size): Boolean {
        val w = word0(p, len)
        // The upper bound stops at 0x9000 so SRTLA words are not taken for SRT control.
        return w in SRT_CONTROL_FLAG until SRTLA_MIN
    }

    fun isSrtAck(p: ByteArray, len: Int = p.size): Boolean =
        word0(p, len) == (SRT_CONTROL_FLAG or SRT_TYPE_ACK)

    // Byte-0 high-bit clear ⇒ this is an SRT *data* packet carrying a 31-bit big-endian sequence
    // number in bytes 0..3. `len` must cover at least the 4-byte seq (else -1, not a data packet).
    fun srtDataSeq(p: ByteArray, len: Int = p.size): Int {
        // isSrtData only checks 2 bytes, so the 4-byte seq needs its own length check.
        if (!isSrtData(p, len) || len < 4) return -1
        return ((p[0].toInt() and 0x7F) shl 24) or
            ((p[1].toInt() and 0xFF) shl 16) or
            ((p[2].toInt() and 0xFF) shl 8) or
            (p[3].toInt() and 0xFF)
    }

    // SRT ACK cumulative acked sequence: big-endian at offset 16 with the high bit masked.
    // Returns -1 for non-ACK or too-short buffers.
    fun srtAckedSeq(p: ByteArray, len: Int = p.size): Int {
        // Offset 16..19 is read, so 20 bytes are required.
        if (!isSrtAck(p, len) || len < 20) return -1
        return ((p[16].toInt() and 0x7F) shl 24) or
            ((p[17].toInt() and 0xFF) shl 16) or
            ((p[18].toInt() and 0xFF) shl 8) or
            (p[19].toInt() and 0xFF)
    }

    // Big-endian u64 timestamp at bytes 2..9 of a keepalive echo. null for non-keepalive or short buffers.
    fun keepaliveEchoTimestamp(p: ByteArray, len: Int = p.size): Long? {
        if (srtlaType(p, len) != TYPE_KEEPALIVE || len < 10) return null
        var ts = 0L
        // Most significant byte first: bytes 00 00 00 00 00 00 01 F4 give 500.
        for (i in 0 until 8) ts = (ts shl 8) or (p[i + 2].toLong() and 0xFFL)
        return ts
    }

    // SRTLA keepalive: u16 type 0x9000, then `timestampMs` as a big-endian u64 at bytes 2..9.
    fun keepalive(timestampMs: Long): ByteArray {
        val out = ByteArray(10)
        out[0] = ((TYPE_KEEPALIVE ushr 8) and 0xFF).toByte()
        out[1] = (TYPE_KEEPALIVE and 0xFF).toByte()
        // i = 0 writes the top byte (shift 56), i = 7 the lowest (shift 0).
        for (i in 0 until 8) out[i + 2] = ((timestampMs ushr (8 * (7 - i))) and 0xFF).toByte()
        return out
    }

    // SRTLA_TYPE_REG1: u16 0x9200 then our 256-byte id.
    fun reg1(id: ByteArray): ByteArray {
        // A wrong-sized id throws IllegalArgumentException rather than sending a short packet.
        require(id.size == ID_LEN) { "REG1 id must be $ID_LEN bytes" }
        return u16(TYPE_REG1) + id
    }

    // SRTLA_TYPE_REG2: u16 0x9201 then the full 256-byte id.
    fun reg2(fullId: ByteArray): ByteArray {
        require(fullId.size == ID_LEN) { "REG2 id must be $ID_LEN bytes" }
        return u16(TYPE_REG2) + fullId
    }

    private fun u16(v: Int) = byteArrayOf(((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte())

    // SRTLA_TYPE_ACK body from byte 4: 32-bit big-endian SRT seqs, as many as fit in `len`.
    fun srtlaAckSeqs(p: ByteArray, len: Int = p.size): List<Int> {
        if (srtlaType(p, len) != TYPE_ACK) return emptyList()
        val out = ArrayList<Int>(((len - 4) / 4).coerceAtLeast(0))
        var o = 4
        // Trailing bytes short of 4 are ignored, e.g. len 13 yields seqs from bytes 4..7 and
        // 8..11.
        while (o + 4 <= len) {
            // No top-bit mask here, unlike srtDataSeq, so all 32 bits are kept.
            val v = ((p[o].toInt() and 0xFF) shl 24) or
                ((p[o + 1].toInt() and 0xFF) shl 16) or
                ((p[o + 2].toInt() and 0xFF) shl 8) or
                (p[o + 3].toInt() and 0xFF)
            o += 4
            out.add(v)
        }
        return out
    }
}
