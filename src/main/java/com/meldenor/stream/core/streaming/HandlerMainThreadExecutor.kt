/*
 * Runs blocks on the Android main thread through a main-Looper Handler, inline when already on it,
 * and schedules cancellable delayed blocks.
 */
package com.meldenor.stream.core.streaming

import android.os.Handler
import android.os.Looper
import javax.inject.Inject

class HandlerMainThreadExecutor @Inject constructor() : MainThreadExecutor {
  private val handler = Handler(Looper.getMainLooper())

  override fun execute(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      handler.post(Runnable { block() })
    }
  }

  override fun executeDelayed(delayMs: Long, block: () -> Unit): MainThreadExecutor.Cancellation {
    val runnable = Runnable(block)
    handler.postDelayed(runnable, delayMs)
    // Cancel removes only this posted Runnable, so other pending blocks stay queued.
    return MainThreadExecutor.Cancellation { handler.removeCallbacks(runnable) }
  }
}
