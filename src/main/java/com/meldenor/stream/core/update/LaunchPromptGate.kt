package com.meldenor.stream.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory gate for the once-per-process launch auto-check. Created fresh each process and
 * never persisted, so every app launch re-arms the check when it's enabled.
 */
class LaunchPromptGate {

  /**
   * Set once and never cleared here, so each instance yields true from armLaunchAutoCheckOnce at
   * most once.
   */
  private var launchAutoCheckArmed = false

  /** Whether the launch prompt is currently armed. */
  private val _autoPromptArmed = MutableStateFlow(false)
  val autoPromptArmed: StateFlow<Boolean> = _autoPromptArmed.asStateFlow()

  var hasVisitedUpdatesScreen = false
    private set

  /**
   * @return true when the caller should run the one armed launch auto-check (enabled, Updates
   *   screen not visited, flag not yet consumed). False once consumed or after the Updates screen
   *   has been visited.
   */
  fun tryArm(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean {
    // Being on the Updates screen right now blocks the check without consuming the one-shot flag,
    // so a later call can still arm it. A past visit blocks it for good.
    if (autoCheckEnabled && !hasVisitedUpdatesScreen && !onUpdatesScreen) {
      return armLaunchAutoCheckOnce()
    }
    return false
  }

  /**
   * Skips the enabled and screen checks. It only guards against a second arm.
   */
  internal fun armLaunchAutoCheckOnce(): Boolean {
    if (!launchAutoCheckArmed) {
      launchAutoCheckArmed = true
      return true
    }
    return false
  }

  fun setAutoPromptArmed(armed: Boolean) {
    _autoPromptArmed.value = armed
  }

  fun markUpdatesScreenVisited() {
    hasVisitedUpdatesScreen = true
  }
}
