/*
 * Groups an ordered list of camera ID strings into one value; equality compares the list contents
 * in order.
 */
package com.meldenor.stream.core.common

data class ConcurrentCameraCombination(
    val cameraIds: List<String>,
)
