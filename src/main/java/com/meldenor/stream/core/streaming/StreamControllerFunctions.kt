@file:JvmName("StreamControllerKt")

package com.meldenor.stream.core.streaming

import kotlin.math.abs
import kotlin.math.log10

/** Lowest dBFS the meter shows; anything quieter reads as an empty bar. */
const val METER_FLOOR_DBFS: Float = -40f

/** Minimum bar change that is worth publishing. */
const val MIC_BAR_EPS: Float = 0.02f

/** Peak level treated as clipping. */
const val MIC_CLIP_LEVEL: Float = 0.98f

/** RTTs above this are discarded as bogus. */
const val RTT_SANE_MAX_MS: Long = 60_000L

/** Bytes sent over the elapsed interval → kbps. A counter reset or empty interval yields 0. */
fun sendKbps(prevBytes: Long, curBytes: Long, elapsedMs: Long): Int {
    if (elapsedMs <= 0L) return 0
    val delta = curBytes - prevBytes
    if (delta < 0) return 0 // counter reset (new connection) — don't emit a negative rate
    // Bits per millisecond equals kbps: 250_000 bytes over 1000 ms gives 2000. Multiplying before
    // dividing keeps precision.
    return (delta * 8L / elapsedMs).toInt()
}

/** New packet-loss delta over the interval — never negative (a counter reset clamps to 0). */
fun recentLoss(prev: Int, cur: Int?): Int? {
    // A negative prev means there is no baseline yet, so there is no delta to report.
    if (cur == null || prev < 0) return null
    return (cur - prev).coerceAtLeast(0)
}

/** RTT microseconds → whole milliseconds; null for no RTT yet or an implausibly large one. */
fun saneRttMs(rttUs: Int): Int? {
    if (rttUs <= 0) return null
    val ms = rttUs / 1000
    // Integer division truncates, so 45_900 us reads as 45 ms and anything under 1000 us reads as
    // 0, not null.
    return if (ms > RTT_SANE_MAX_MS) null else ms
}

/**
 * Aggregate the CONNECTED bonded links into (count, summed bitrate, min RTT ms).
 *
 * @return [BondedLinkAggregate] for the rate gate and the aggregate [UplinkStats].
 */
fun aggregateBondedLinks(links: List<SrtlaLinkStat>): BondedLinkAggregate {
    // Only connected links count. Negative RTTs such as RTT_UNKNOWN are left out of the minimum,
    // and it is null if none remain.
    val live = links.filter { it.connected }
    return BondedLinkAggregate(
        connectedCount = live.size,
        totalBitrateBps = live.sumOf { it.bitrateBps },
        bestRttMs = live.mapNotNull { it.rttMs.takeIf { r -> r >= 0 } }.minOrNull(),
    )
}

/**
 * The aggregate [UplinkStats] (kbps, best RTT) of the bonded [links]. Null when no
 * link is connected.
 */
fun bondedUplink(links: List<SrtlaLinkStat>): UplinkStats? {
    val agg = aggregateBondedLinks(links)
    // Truncates to kbps, so 2_499_999 bps reads as 2499. Loss is always null here.
    return if (agg.connectedCount == 0) null
           else UplinkStats((agg.totalBitrateBps / 1000L).toInt(), agg.bestRttMs, null)
}

/** Accumulate session bytes across a reconnect (rebase on counter reset). */
fun accumulateTotal(running: Long, prevBytes: Long, curBytes: Long): Long =
    running + if (prevBytes in 0L..curBytes) (curBytes - prevBytes) else curBytes

/**
 * Converts a linear peak amplitude in [0, 1] to a meter bar position in [0, 1] on the
 * dBFS scale of [dbfsToBar].
 */
fun linearToBar(level: Float): Float {
    if (level <= 0f) return 0f
    // Peaks above 1 are clamped to 0 dB. A peak of 0.1 is -20 dB, giving a bar of 0.5, and 0.01 is
    // -40 dB, giving 0.
    val db = log10(level.coerceAtMost(1f)) * 20f
    return dbfsToBar(db)
}

/** Maps [METER_FLOOR_DBFS]..0 dBFS linearly onto a bar position in [0, 1]. */
fun dbfsToBar(dbfs: Float): Float =
    ((dbfs - METER_FLOOR_DBFS) / -METER_FLOOR_DBFS).coerceIn(0f, 1f)

/**
 * Given the [target] level and the [cur]rently-published level, returns the level to
 * publish, or [cur] unchanged to skip the emit. Changes smaller than [MIC_BAR_EPS] on
 * the bar are skipped, except a rising clip peak.
 */
fun publishMicLevel(cur: MicLevel, target: MicLevel): MicLevel =
    when {
        target == cur -> cur
        // SILENT ("Muted") is a state, not a level — always snap to and from it.
        target == MicLevel.SILENT || cur == MicLevel.SILENT -> target
        else -> {
            // A rising clip peak is published even below the epsilon: 0.98 to 1.0 moves the bar
            // only about 0.004.
            val peakRising = target.peak >= MIC_CLIP_LEVEL && target.peak > cur.peak
            val barDelta = abs(linearToBar(target.peak) - linearToBar(cur.peak))
            if (barDelta > MIC_BAR_EPS || peakRising) target else cur
        }
    }
