/*
 * Returns a copy of the device stats with only currentRaw replaced.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.overlay.DeviceStats

fun previewDeviceStats(stats: DeviceStats, integer: Int?): DeviceStats {
    return stats.copy(
        currentRaw = integer
    )
}
