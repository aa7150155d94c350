/*
 * Enumerates the four lens-facing values that CameraInfo uses for its lensFacing field.
 */
package com.meldenor.stream.core.common

enum class LensFacing { FRONT, BACK, EXTERNAL, UNKNOWN }
