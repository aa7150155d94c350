/*
 * Declares a single method that returns the audio source as an Int.
 */
package com.meldenor.stream.core.streaming

interface MicAudioSource {
  fun source(): Int
}
