package com.meldenor.stream.core.streaming

interface MainThreadExecutor {
  fun execute(block: () -> Unit)
  /** Cancellable delayed execution. Returns a handle; calling cancel prevents the block from running (best-effort). */
  fun executeDelayed(delayMs: Long, block: () -> Unit): Cancellation {
    // The default ignores delayMs and runs the block right away; its cancel does nothing.
    execute(block)
    return Cancellation {}
  }
  fun interface Cancellation { fun cancel() }
}
