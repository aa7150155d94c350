package com.meldenor.stream.core.streaming

import android.os.SystemClock

// SystemClock.elapsedRealtime: monotonic milliseconds since boot, including sleep.
internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Unlike System.nanoTime, this keeps counting through deep sleep.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
