package com.meldenor.stream.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where view models and hosts resume) until [read] gives a value. */
fun <T> awaitMain(read: () -> T?): T {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
