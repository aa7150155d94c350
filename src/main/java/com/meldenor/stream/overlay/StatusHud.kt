package com.meldenor.stream.overlay

import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.aggregateBondedLinks
import com.meldenor.stream.core.streaming.shortLabel

import java.util.Locale
import kotlin.math.abs

private val HUD_GREEN = Color(0xFF4CAF50)
private val HUD_YELLOW = Color(0xFFFFC107)
private val HUD_RED = Color(0xFFF44336)

private fun color(severity: ThermalSeverity) = when (severity) {
    ThermalSeverity.OK -> HUD_GREEN
    ThermalSeverity.WARN -> HUD_YELLOW
    ThermalSeverity.CRIT -> HUD_RED
}

/**
 * Statuses below SEVERE yield no label, so only the guard flag can tag them.
 */
private fun thermalLabel(status: Int): String? = when (status) {
    PowerManager.THERMAL_STATUS_SEVERE -> "HOT"
    PowerManager.THERMAL_STATUS_CRITICAL,
    PowerManager.THERMAL_STATUS_EMERGENCY,
    PowerManager.THERMAL_STATUS_SHUTDOWN -> "OVERHEAT"
    else -> null
}

@Composable
fun StatusHud(
    stats: DeviceStats,
    streamState: StreamState,
    modifier: Modifier = Modifier,
    /** True while the heat/battery guard has reduced the stream output. */
    protectionActive: Boolean = false,
    /** True while the adaptive-quality controller has the bitrate below ceiling. */
    adaptiveLimiting: Boolean = false,
    /** Active session: protocol + codec (+ optional host label). */
    streamInfo: StreamInfo? = null,
    /** SRTLA per-link telemetry — rendered as bonded aggregate + per-modem rows. */
    bondingStats: List<SrtlaLinkStat> = emptyList(),
    /** Direct SRT uplink telemetry (rate, RTT, goodput, lost packets, bytes). */
    uplinkStats: UplinkStats? = null,
) {
    val severity = stats.thermalSeverity()
    val live = streamState as? StreamState.Live
    val bonded = bondingStats.isNotEmpty()
    val aggregate = if (bonded) bondedAggregate(bondingStats) else null
    val bondedSession = streamInfo?.isBonded == true
    // A platform thermal label takes precedence over the protection tag, so both are never shown
    // together.
    val thermalTag: String? = thermalLabel(stats.thermalStatus)
        ?: if (protectionActive) "HEAT↓" else null
    // Severity colour applies only when the platform status produced the tag. The guard-only
    // "HEAT↓" tag is always yellow, even if battery temperature severity is OK.
    val thermalColor = if (thermalLabel(stats.thermalStatus) != null)
        color(severity) else HUD_YELLOW
    val adaptiveTag = if (live != null && adaptiveLimiting) "NET↓" else null
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The flow row is skipped entirely when there is nothing to show, so no empty padded row
        // is laid out.
        val hasTopLine = stats.batteryPercent != null ||
            stats.batteryTempC != null ||
            stats.netPowerMilliWatts() != null ||
            thermalTag != null || adaptiveTag != null
        if (hasTopLine) {
            FlowRow(
                modifier = Modifier.widthIn(max = 320.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                stats.batteryPercent?.let { p ->
                    val bat = "BAT $p%${if (stats.charging) " ⚡" else ""}"
                    // Low battery turns red only at 15% or below and only when not charging.
                    val batColor = if (p <= 15 && !stats.charging) HUD_RED else Color.White
                    HudText(bat, batColor)
                }
                stats.netPowerMilliWatts()?.let { mw ->
                    val powerColor = when (netPowerTint(mw, stats.charging)) {
                        NetPowerTint.CHARGING -> HUD_GREEN
                        NetPowerTint.DRAINING_ON_POWER -> HUD_YELLOW
                        NetPowerTint.NEUTRAL -> Color.White
                    }
                    HudText(formatNetPowerW(mw), powerColor)
                }
                stats.batteryTempC?.let { c ->
                    HudText(String.format(Locale.US, "%.1f°C", c), color(severity))
                }
                thermalTag?.let { HudText(it, thermalColor) }
                adaptiveTag?.let { HudText(it, HUD_YELLOW) }
            }
        }

        // Stable streaming target identity, with live goodput appended while Live.
        val goodputForCaption = if (live != null) {
            // Goodput is shown only while Live. Without bonding stats the aggregate is null and
            // goodput passes through unclamped.
            clampBondedGoodput(uplinkStats?.goodputKbps, aggregate?.mbps)
        } else {
            null
        }
        formatStreamLine(streamInfo, goodputForCaption)?.let { line ->
            Text(
                text = line,
                modifier = Modifier.widthIn(max = 320.dp),
                color = Color.White,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        streamConnectionReason(streamState)?.let { reason ->
            Text(
                text = reason,
                modifier = Modifier.widthIn(max = 240.dp),
                color = HUD_RED,
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (live != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val mbps = hudUplinkMbps(bondedSession, aggregate, uplinkStats, live.stats.bitrateBps)
                // The RTT comes from the same source as the rate, so the bonded best RTT is never
                // paired with the direct uplink rate.
                val rtt = if (bondedSession) aggregate?.rttMs else uplinkStats?.rttMs
                // The label falls back to "Net" when the network type has no short label.
                val netTag = if (bondedSession) "Bonded" else
                    stats.network.shortLabel()
                        ?: "Net"
                HudText(
                    formatBondedTotalLine(
                        net = "$netTag ", mbps = mbps,
                        totalBytes = resolveTotalBytes(bondingStats, uplinkStats),
                        rttMs = rtt,
                        lostPackets = uplinkStats?.packetsLost,
                    ),
                    if (protectionActive || adaptiveLimiting) HUD_YELLOW else Color.White,
                )
            }
        }

        // Per-link rows appear only while Live, even if link stats are still present after a
        // disconnect.
        if (live != null) {
            bondingStats.forEach { link ->
                val rowColor = if (link.connected) Color.White else HUD_YELLOW
                HudText(formatBondedLinkLine(link), rowColor)
            }
        }
    }
}

/**
 * Direct SRT has no summed bitrate — [UplinkStats.sendKbps] is the honest
 * single-uplink rate. Encoder-bitrate fallback only when no uplink stats exist.
 */
internal fun directUplinkMbps(
    uplink: UplinkStats?,
    encoderBitrateBps: Long,
): Double = when {
    // sendKbps is divided by 1,000, while the encoder bitrate is in bps and is divided by
    // 1,000,000. For example, 4,500 kbps and 4,500,000 bps both give 4.5 Mbps.
    uplink != null -> uplink.sendKbps / 1_000.0
    else -> encoderBitrateBps / 1_000_000.0
}

/** HUD uplink Mbps: bonded aggregate on the bonded path, else the direct uplink rate. */
internal fun hudUplinkMbps(
    isBondedPath: Boolean,
    bondedAgg: BondedAggregate?,
    uplink: UplinkStats?,
    encoderBitrateBps: Long,
): Double = when {
    // On the bonded path a missing aggregate shows 0.0 instead of falling back to the encoder
    // bitrate. This happens when the session is bonded but no link stats have arrived yet.
    isBondedPath -> bondedAgg?.mbps ?: 0.0
    else -> directUplinkMbps(uplink, encoderBitrateBps)
}

internal fun bondedAggregate(links: List<SrtlaLinkStat>): BondedAggregate {
    val agg = aggregateBondedLinks(links)
    return BondedAggregate(
        mbps = agg.totalBitrateBps / 1_000_000.0,
        rttMs = agg.bestRttMs,
    )
}

internal fun rttText(rttMs: Int): String = when {
    // A zero RTT is shown as "<1ms" rather than "0ms".
    rttMs == 0 -> "<1ms"
    else -> "${rttMs}ms"
}

/**
 * Prefer SRTLA summed counters when bonding is active; otherwise direct SRT
 * [UplinkStats.totalBytes].
 */
internal fun resolveTotalBytes(
    bondingStats: List<SrtlaLinkStat>,
    uplink: UplinkStats?,
): Long = when {
    // Summed link counters take precedence whenever any link is present, even if direct uplink
    // stats also exist.
    bondingStats.isNotEmpty() -> bondingStats.sumOf { it.bytesTotal }
    uplink != null -> uplink.totalBytes
    else -> 0L
}

/** HUD aggregate line; bonded sessions include summed [SrtlaLinkStat.bytesTotal]. */
internal fun formatBondedTotalLine(
    net: String,
    mbps: Double,
    totalBytes: Long,
    rttMs: Int? = null,
    /** SRT packets lost; appended only when > 0. */
    lostPackets: Int? = null,
): String = buildString {
    append(net)
    if (rttMs != null) append("· RTT ${rttText(rttMs)} ")
    append(String.format(Locale.US, "↑ %.1f Mbps", mbps))
    // Loss is appended only for a positive count, so null and 0 look the same.
    if (lostPackets != null && lostPackets > 0) append(" · lost $lostPackets")
    // A zero byte total omits the volume segment, and so does a negative one.
    if (totalBytes > 0) append(" · ${formatDataVolume(totalBytes)}")
}

/** Per-modem row under the bonded aggregate. */
internal fun formatBondedLinkLine(link: SrtlaLinkStat): String = buildString {
    append(bondedLinkLabel(link.label))
    append(' ')
    // RTT is shown only for connected links with a non-negative value. A negative rttMs is omitted
    // rather than printed.
    if (link.connected && link.rttMs >= 0) append("· RTT ${rttText(link.rttMs)} ")
    if (link.connected) {
        append(String.format(Locale.US, "↑ %.1f Mbps", link.bitrateBps / 1_000_000.0))
    } else {
        append("offline")
    }
    if (link.bytesTotal > 0) append(" · ${formatDataVolume(link.bytesTotal)}")
}

/** Compact human-readable data volume for live link stats. */
internal fun formatDataVolume(bytes: Long): String {
    val mb = bytes / 1_000_000.0
    // Switching at 999.95 rather than 1000 avoids "%.1f MB" rounding up to "1000.0 MB"; for
    // example, 999,950,000 bytes shows as "1.00 GB" and 999,940,000 bytes as "999.9 MB".
    return if (mb >= 999.95) {
        String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0)
    } else {
        String.format(Locale.US, "%.1f MB", mb)
    }
}

/** Short label for a bonded modem row ("wifi" → "WiFi", "cell" → "Cell"). */
internal fun bondedLinkLabel(id: String): String = when (id.lowercase(Locale.US)) {
    "wifi" -> "WiFi"
    "cell" -> "Cell"
    "usb" -> "USB"
    else -> id.replaceFirstChar { it.uppercase() }
}

// Reconnect or failure reason for the HUD; null when blank or in any other state.
internal fun streamConnectionReason(state: StreamState): String? = when (state) {
    is StreamState.Reconnecting -> state.reason.takeIf { it.isNotBlank() }
    is StreamState.Failed -> state.reason.takeIf { it.isNotBlank() }
    else -> null
}

/**
 * Compact, stable active-stream caption: transport/protocol/codec plus
 * the optional custom host label. Excludes live kbps — bitrate is already shown
 * on the aggregate row — so this stays constant across Live cycles rather than
 * flickering with every stats tick. Returns null when there is no stream info.
 */
internal fun formatStreamHudLine(info: StreamInfo?): String? {
    if (info == null) return null
    val transport = if (info.isBonded) "SRTLA" else info.protocol.label
    val core = "$transport/${info.codec.shortLabel}"
    val name = info.label?.takeIf { it.isNotBlank() }?.let { "@$it" }
    return listOfNotNull(core, name).joinToString(" ")
}

/** Cap stats goodput to the bonded SRTLA aggregate. */
internal fun clampBondedGoodput(goodputKbps: Int?, bondedSumMbps: Double?): Int? {
    // A missing or non-positive bonded sum leaves goodput unclamped. Otherwise a zero aggregate
    // from links that have not reported yet would cap the caption to 0.
    if (goodputKbps == null || bondedSumMbps == null || bondedSumMbps <= 0.0) return goodputKbps
    // The conversion to Int truncates, so 5.2049 Mbps caps goodput at 5,204 kbps, and 6,500 kbps
    // of goodput becomes 5,204.
    val cap = (bondedSumMbps * 1_000.0).toInt()
    return minOf(goodputKbps, cap)
}

/**
 * Stable streaming-target caption plus optional live client goodput.
 */
internal fun formatStreamLine(info: StreamInfo?, goodputKbps: Int?): String? {
    // Without stream info the caption is hidden, even if goodput is available.
    val base = formatStreamHudLine(info) ?: return null
    // Goodput under 50 kbps leaves the bare caption, and 1,234 kbps appends "↑ 1.2 Mbps".
    if (goodputKbps == null || goodputKbps < 50) return base
    val mbps = goodputKbps / 1_000.0
    return "$base ↑ ${String.format(Locale.US, "%.1f Mbps", mbps)}"
}

/**
 * Net charging tint: green only with a material net gain (at least 1 W),
 * amber when drawing more than the input can supply (≤ −1 W),
 * neutral otherwise (including the ±1 W deadband and not-charging).
 */
internal fun netPowerTint(milliWatts: Int, charging: Boolean): NetPowerTint = when {
    // When the device is not charging, the tint is neutral regardless of the magnitude or sign of
    // the net power.
    !charging -> NetPowerTint.NEUTRAL
    // Both bounds are inclusive. Exactly +1,000 mW tints green and −1,000 mW tints amber, while
    // 999 mW stays neutral.
    milliWatts >= NET_POWER_DEADBAND_MW -> NetPowerTint.CHARGING
    milliWatts <= -NET_POWER_DEADBAND_MW -> NetPowerTint.DRAINING_ON_POWER
    else -> NetPowerTint.NEUTRAL
}

/** Signed battery-net line for the status HUD, e.g. "+1.7 W" / "-1.2 W". */
internal fun formatNetPowerW(milliWatts: Int): String =
    if (abs(milliWatts) < NET_POWER_DEADBAND_MW) "0.0 W"
    else String.format(Locale.US, "%+.1f W", milliWatts / 1000.0)

/** ±1 W deadband shared by tint and label. */
internal const val NET_POWER_DEADBAND_MW = 1_000

@Composable
private fun HudText(text: String, color: Color) {
    Text(text = text, color = color, textAlign = TextAlign.End)
}
