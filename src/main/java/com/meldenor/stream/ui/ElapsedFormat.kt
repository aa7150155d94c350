package com.meldenor.stream.ui

import java.util.Locale

/**
 * Format an elapsed duration as `M:SS` (minutes unpadded) while it is under an hour, and as
 * `H:MM:SS` once it reaches an hour. `Locale.US` keeps the digits/colons ASCII regardless of
 * the device locale. Negative input is clamped to zero.
 */
internal fun formatElapsed(ms: Long): String {
    // Division truncates before the clamp: 59,999 ms gives "0:59", -500 gives "0:00", 3,725,000
    // gives "1:02:05".
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}
