package com.meldenor.stream.ui

/** One dual-camera pairing choice. */
data class DualPair(val cameraIdA: String, val cameraIdB: String)
