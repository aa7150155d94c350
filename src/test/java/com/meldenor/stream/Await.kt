package com.meldenor.stream

import android.os.Looper
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds or [timeoutMs] pass. */
fun idleMainUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // done is checked before idling, so a condition already true returns without pumping; a
    // timeout returns silently and the caller's assert then fails.
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads progress between looper runs.
        Thread.sleep(10)
    }
}

/** The flow's value once [done] holds for it, or after [timeoutMs]. */
fun <T> StateFlow<T>.awaitValue(timeoutMs: Long = 30_000, done: (T) -> Boolean): T {
    idleMainUntil(timeoutMs) { done(value) }
    return value
}

/** Runs the main looper until [read] gives a value, and returns it. */
fun <T> awaitMain(read: () -> T?): T {
    var value: T? = null
    idleMainUntil { read().also { value = it } != null }
    // After the default 30 s with no value, this throws instead of returning null.
    return value ?: throw AssertionError("timed out")
}
