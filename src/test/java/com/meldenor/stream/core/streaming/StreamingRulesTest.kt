/*
 * Pins the pure streaming rules with plain JUnit and no Android runtime. It covers the SRTLA/SRT
 * packet codec, wrapping sequence comparison and a link's ack bookkeeping, link reconcile
 * planning, egress and auto-resume gating, adaptive bitrate bounds, uplink sample sanitising, and
 * SRT/RTMP endpoint building. Each test calls top-level functions or objects directly with
 * hand-built inputs, so the tests share no state and can run in any order.
 */
package com.meldenor.stream.core.streaming

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamingRulesTest {

    /**
     * Lets bytes be written as unsigned Int literals; toByte keeps only the low eight bits, so
     * 0xFF becomes -1 in the array.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun srtlaCodecClassifiesAndParsesPackets() {
        // Each id byte is distinct (0, 1, 2, ...), so a shifted or reordered id would fail the
        // comparison.
        val id = ByteArray(SrtlaPacket.ID_LEN) { it.toByte() }
        // reg1 is two header bytes followed by the id unchanged.
        assertArrayEquals(bytes(0x92, 0x00) + id, SrtlaPacket.reg1(id))
        assertEquals(SrtlaPacket.TYPE_REG2, SrtlaPacket.srtlaType(SrtlaPacket.reg2(id)))
        // The timestamp round-trips through keepalive and back; it needs more than 32 bits, so the
        // encoding must carry a Long.
        assertEquals(0x1234_5678_9ABCL, SrtlaPacket.keepaliveEchoTimestamp(SrtlaPacket.keepalive(0x1234_5678_9ABCL)))
        val data = bytes(0xFF, 0, 0, 1) // a data word only once the top bit is clear
        assertFalse(SrtlaPacket.isSrtData(data))
        data[0] = 0x7F
        assertTrue(SrtlaPacket.isSrtData(data) && SrtlaPacket.isSrt(data))
        // The sequence is the first four bytes read big-endian: 0x7F, 0, 0, 1 gives 0x7F000001.
        assertEquals(0x7F000001, SrtlaPacket.srtDataSeq(data))
        // With 3 as the second argument, the four-byte word is not read and -1 comes back.
        assertEquals(-1, SrtlaPacket.srtDataSeq(data, 3))
        // The first two bytes (0x80, 2) make this an SRT ack and not an SRTLA control packet.
        // Bytes 16..19 hold 0xC0, 0, 0, 5.
        val ack = ByteArray(20).also { it[0] = 0x80.toByte(); it[1] = 2; it[16] = 0xC0.toByte(); it[19] = 5 }
        assertTrue(SrtlaPacket.isSrtAck(ack) && SrtlaPacket.isSrtControl(ack) && !SrtlaPacket.isSrtlaControl(ack))
        // The acked sequence drops the top bit of bytes 16..19, so 0xC0000005 reads as 0x40000005.
        assertEquals(0x40000005, SrtlaPacket.srtAckedSeq(ack))
        assertEquals(-1, SrtlaPacket.srtAckedSeq(ack, 19))
        // After a four-byte header come the big-endian words 7 and 256. The trailing lone byte 9
        // is not a full word and yields no sequence.
        val srtlaAck = bytes(0x91, 0, 0, 0, 0, 0, 0, 7, 0, 0, 1, 0, 9)
        assertEquals(listOf(7, 256), SrtlaPacket.srtlaAckSeqs(srtlaAck))
        assertEquals(-1, SrtlaPacket.word0(srtlaAck, 1))
        // This has the same first byte as reg1 but an unrecognised second byte, so no SRTLA type
        // is reported.
        assertEquals(-1, SrtlaPacket.srtlaType(bytes(0x92, 0x13)))
    }

    @Test
    fun srtSequenceNumbersCompareAcrossTheWrap() {
        // Comparison wraps over 31 bits: 0x7FFFFFFF sits just before 0, so it counts as less
        // despite being numerically larger.
        assertTrue(SrtSeq.lt(0x7FFFFFFF, 0))
        assertFalse(SrtSeq.lt(0, 0x7FFFFFFF))
        assertTrue(SrtSeq.le(5, 5) && !SrtSeq.lt(5, 5))
        // Counting forward from 0x7FFFFFFF to 0 and then to 1 takes two steps.
        assertEquals(2, SrtSeq.forwardDistance(0x7FFFFFFF, 1))
        // Three packets are sent across the wrap. An ack of 0 retires 0x7FFFFFFE and 0x7FFFFFFF,
        // which leaves only packet 0 in flight.
        val link = SrtlaLink(0).apply { connected = true; onSent(0x7FFFFFFE); onSent(0x7FFFFFFF); onSent(0) }
        link.onSrtAck(0)
        assertEquals(1, link.inFlight)
        assertEquals(20060, link.window)
    }

    @Test
    fun linkReconcileRebuildsStaleAndMissingLinksOnly() {
        // Plain objects act as networks, and Any compares by identity, so only the same instance
        // matches.
        val wifi = Any()
        val cell = Any()
        // Desired networks are 0 to wifi, 1 to cell and 2 to none, while existing links sit on
        // wifi, a new object and a new object. Link 0 matches and is kept. Links 1 and 2 are
        // removed, but only 1 is rebuilt, since 2 has no network to build on.
        val plan = planLinkReconcile(setOf(0, 1, 2), mapOf(0 to wifi, 1 to cell, 2 to null), mapOf(0 to wifi, 1 to Any(), 2 to Any()))
        assertEquals(setOf(1, 2), plan.removeIndices)
        assertEquals(listOf(1), plan.buildIndices)
        // With no existing link, index 0 is simply built.
        assertEquals(listOf(0), planLinkReconcile(setOf(0), mapOf(0 to wifi), emptyMap()).buildIndices)
    }

    @Test
    fun autoResumeWaitsOnlyForTheNetworkItsEgressNeeds() {
        // Pins which flag each egress consults: AUTO passes on the first flag alone, WIFI fails
        // even with the first and third flags set, CELLULAR passes on the second, and BONDED on
        // the third.
        assertTrue(egressNetworkUsable(StreamEgress.AUTO, true, null, false))
        assertFalse(egressNetworkUsable(StreamEgress.WIFI, true, null, true))
        assertTrue(egressNetworkUsable(StreamEgress.CELLULAR, false, true, false))
        assertTrue(egressNetworkUsable(StreamEgress.BONDED, false, false, true))
        // The test waits only when no usable network exists and the session has gone live or
        // auto-resume is armed.
        assertTrue(shouldWaitForNetwork(reachedLiveThisSession = true, autoResumeArmed = false, hasUsableNetwork = false))
        assertTrue(shouldWaitForNetwork(reachedLiveThisSession = false, autoResumeArmed = true, hasUsableNetwork = false))
        assertFalse(shouldWaitForNetwork(reachedLiveThisSession = false, autoResumeArmed = false, hasUsableNetwork = false))
        assertFalse(shouldWaitForNetwork(reachedLiveThisSession = true, autoResumeArmed = true, hasUsableNetwork = true))
    }

    @Test
    fun adaptiveBitrateStaysWithinItsBoundsAndTheCeiling() {
        // A max of 0 falls back to the ceiling, while a lower max wins over it.
        assertEquals(3_000, AdaptiveBitrateBounds.effectiveMaxBps(0, 3_000))
        assertEquals(2_000, AdaptiveBitrateBounds.effectiveMaxBps(2_000, 3_000))
        // A min of 5,000 above the effective max, which is the 1,000 ceiling since max is 0, is
        // lowered to 1,000.
        assertEquals(1_000, AdaptiveBitrateBounds.effectiveMinBps(5_000, 0, 1_000))
        // A value of 100 is raised to the 500 floor. A value of 9,000 is cut to the 1,500 ceiling,
        // not to the higher 2,000 max.
        assertEquals(500, AdaptiveBitrateBounds.clamp(100, 500, 2_000, 3_000))
        assertEquals(1_500, AdaptiveBitrateBounds.clamp(9_000, 500, 2_000, 1_500))
        // A rate just under the max counts as network-limited, a rate at the max does not, and 0
        // is not treated as limited.
        assertTrue(AdaptiveBitrateBounds.isNetworkLimited(1_999, 2_000, 3_000))
        assertFalse(AdaptiveBitrateBounds.isNetworkLimited(2_000, 2_000, 3_000))
        assertFalse(AdaptiveBitrateBounds.isNetworkLimited(0, 2_000, 3_000))
    }

    @Test
    fun uplinkSamplesSurviveCounterResetsAndBogusValues() {
        // 100,000 bytes in 1,000 ms is 100,000 × 8 / 1,000 = 800 kbps. A counter that goes
        // backwards gives 0, not a negative rate.
        assertEquals(800, sendKbps(0, 100_000, 1_000))
        assertEquals(0, sendKbps(100_000, 10, 1_000))
        // A drop from 5 to 2 reports 0 loss rather than a negative value, and a negative count
        // yields null.
        assertEquals(0, recentLoss(5, 2))
        assertNull(recentLoss(-1, 2))
        // An RTT of 0 or one of 61,000,000 ms is rejected as null.
        assertNull(saneRttMs(0))
        assertNull(saneRttMs(61_000_000))
        // The counter fell from 80 to 50, so it is taken as reset and all 50 are added to the
        // total of 100.
        assertEquals(150L, accumulateTotal(100, 80, 50))
        // Only connected links count: 1,000,000 + 500,000 gives 1,500, and the RTT is the lowest
        // (20). With only the disconnected link left, there is no result.
        val links = listOf(SrtlaLinkStat("a", true, 1_000_000, rttMs = 40), SrtlaLinkStat("b", true, 500_000, rttMs = 20), SrtlaLinkStat("c", false, 9_000_000))
        assertEquals(UplinkStats(1_500, 20, null), bondedUplink(links))
        assertNull(bondedUplink(links.takeLast(1)))
    }

    @Test
    fun srtEndpointIsParsedAndRedirectedToTheLocalProxy() {
        // User info, the IPv6 brackets and the query are stripped. A port above 65535, or no port
        // at all, gives null.
        assertEquals(SrtProxyEndpoint.HostPort("::1", 9000), SrtProxyEndpoint.parseHostPort("srt://user@[::1]:9000?streamid=a"))
        assertNull(SrtProxyEndpoint.parseHostPort("srt://host:70000"))
        assertNull(SrtProxyEndpoint.parseHostPort("srt://host"))
        assertEquals("srt://127.0.0.1:4000/x?streamid=a", SrtProxyEndpoint.redirectToLocalhost("srt://host:9000/x?streamid=a", 4000))
    }

    @Test
    fun rtmpEndpointPutsTheKeyAfterOneSlashAndBeforeTheQuery() {
        // The scheme follows the protocol, not the URL, so RTMP turns rtmps into rtmp. The key is
        // trimmed and joins without a doubled slash.
        assertEquals("rtmp://ingest.example/app/key", StreamSettings(StreamProtocol.RTMP, "rtmps://ingest.example/app/", " key ").endpoint)
        // A missing scheme is added, and the key goes before the query string.
        assertEquals("rtmps://ingest.example/app/key?a=1", StreamSettings(StreamProtocol.RTMPS, "ingest.example/app/?a=1", "key").endpoint)
    }

    @Test
    fun srtPreflightSummaryJoinsItsPartsOrNamesTheFieldToFix() {
        // The summary parts are joined with " · ". A five-character passphrase is outside 10–79,
        // so the whole summary becomes a warning naming that field.
        val srt = StreamSettings(StreamProtocol.SRT, "127.0.0.1:9000", srtStreamId = "cam1")
        assertEquals("127.0.0.1:9000 · streamid ✓ · encryption: off", srt.srtPreflightSummary)
        assertEquals("⚠ passphrase must be 10–79 characters (or blank for no encryption)", srt.copy(srtPassphrase = "short").srtPreflightSummary)
    }
}
