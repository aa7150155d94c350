package com.meldenor.stream.core.streaming

/**
 * Microphone level as RMS and peak values.
 */
data class MicLevel(val rms: Float, val peak: Float) {
  /**
   * Zero RMS and peak; a data class, so equal by value.
   */
  companion object { val SILENT = MicLevel(0f, 0f) }
}
