/*
 * Exposes a single read-only flag telling whether record-audio permission is granted.
 */
package com.meldenor.stream.core.streaming

interface RecordAudioPermission {
  val isGranted: Boolean
}
