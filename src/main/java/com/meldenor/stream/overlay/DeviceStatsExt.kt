@file:JvmName("DeviceStatsKt")

package com.meldenor.stream.overlay

import kotlin.math.abs

/** Battery temperature thresholds (°C) for the WARN and CRIT thermal bands. */
const val TEMP_WARN_C = 44f
const val TEMP_CRIT_C = 48f

/**
 * Battery temperature in °C from a reading in tenths of a degree; null when the reading is
 * missing (0 or Int.MIN_VALUE) or outside -20..100 °C.
 */
fun parseBatteryTempC(tenths: Int): Float? =
    tenths.takeIf { it != Int.MIN_VALUE && it != 0 }
        ?.let { it / 10f }
        ?.takeIf { it > -20f && it < 100f }

/**
 * Net battery power in mW, signed. Null unless BOTH the rail current and the voltage are known.
 * The |µA|-vs-mA current heuristic: above [MAX_PLAUSIBLE_CURRENT_MA] the reading must be µA, else
 * it is taken as mA already and used as-is.
 */
const val MAX_PLAUSIBLE_CURRENT_MA = 30_000
fun DeviceStats.netPowerMilliWatts(): Int? {
    val cur = currentRaw ?: return null
    val mv = voltageMilliVolt ?: return null
    // Magnitudes up to 30_000 are taken as mA; e.g. 1_500_000 µA becomes 1500 mA, while 1200 stays
    // 1200.
    val curMa = if (abs(cur) > MAX_PLAUSIBLE_CURRENT_MA) cur / 1000 else cur
    // Long math avoids Int overflow: -1500 mA × 4000 mV / 1000 = -6000 mW, sign kept.
    return ((curMa.toLong() * mv.toLong()) / 1000L).toInt()
}

/** Short label for the network type; null when there is no network. */
fun NetworkType.shortLabel(): String? = when (this) {
    NetworkType.WIFI -> "WiFi"
    NetworkType.CELLULAR -> "Cell"
    NetworkType.ETHERNET -> "Eth"
    NetworkType.OTHER -> "Net"
    NetworkType.NONE -> null
}

/**
 * Worst of the thermal signals: the battery-temperature band and the PowerManager thermal
 * status, where NONE / LIGHT / MODERATE count as healthy and every other status as critical.
 */
fun DeviceStats.thermalSeverity(): ThermalSeverity {
    val fromTemp = when {
        batteryTempC == null -> ThermalSeverity.OK
        // CRIT is tested first because its threshold is above WARN's.
        batteryTempC >= TEMP_CRIT_C -> ThermalSeverity.CRIT
        batteryTempC >= TEMP_WARN_C -> ThermalSeverity.WARN
        else -> ThermalSeverity.OK
    }
    val fromHeadroom = when (thermalStatus) {
        // Statuses 3 and above skip WARN and go straight to CRIT.
        0, 1, 2 -> ThermalSeverity.OK // NONE / LIGHT / MODERATE -> healthy headroom
        else -> ThermalSeverity.CRIT
    }
    // Relies on ThermalSeverity ordinals rising with severity; ties keep fromTemp.
    return if (fromTemp.ordinal >= fromHeadroom.ordinal) fromTemp else fromHeadroom
}
