package com.meldenor.stream.core.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** One-shot outcome of an OTA install. */
sealed interface InstallEvent {
  data object Success : InstallEvent
  data class Failure(val message: String) : InstallEvent
}

/**
 * Process-wide hub for install results reported by [UpdateInstallReceiver]. A small extra buffer
 * lets events be emitted without suspending while collectors are busy.
 */
object UpdateInstallReporter {
  /**
   * There is no replay, so events reported before anyone collects are lost. When collectors lag
   * and all 8 slots are full, tryEmit drops the event.
   */
  private val _events = MutableSharedFlow<InstallEvent>(extraBufferCapacity = 8)
  val events: SharedFlow<InstallEvent> = _events.asSharedFlow()

  fun report(event: InstallEvent) {
    // The tryEmit result is ignored, so a dropped event is silent.
    _events.tryEmit(event)
  }
}
