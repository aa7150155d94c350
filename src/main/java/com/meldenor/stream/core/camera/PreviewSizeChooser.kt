/*
 * Picks a preview size for a camera from its SurfaceTexture output sizes. It prefers the largest
 * 16:9 size within a cap, then the largest size of any shape within the cap, and finally the
 * smallest size overall. When no cap is given, 1920x1080 is used.
 */
package com.meldenor.stream.core.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import kotlin.math.abs

object PreviewSizeChooser {
    const val MAX_PREVIEW_WIDTH = 1920
    const val MAX_PREVIEW_HEIGHT = 1080

    fun choose(cameraManager: CameraManager, cameraId: String, maxSize: Size?): Size =
        choose(outputSizes(cameraManager, cameraId), maxSize)

    /**
     * Example with cap 1280x720 and sizes 1920x1080, 1280x720 and 640x480: 1280x720 and 640x480
     * fit under the cap, only 1280x720 is 16:9, so 1280x720 is chosen. If nothing fits, the
     * smallest size is returned even though it exceeds the cap.
     */
    fun choose(sizes: Array<Size>?, maxSize: Size?): Size {
        val maxW = maxSize?.width ?: MAX_PREVIEW_WIDTH
        val maxH = maxSize?.height ?: MAX_PREVIEW_HEIGHT
        if (sizes.isNullOrEmpty()) {
            // With no sizes known, 1280x720 is clipped to the cap; for example, a 640x480 cap
            // gives 640x480.
            return Size(minOf(1280, maxW), minOf(720, maxH))
        }
        val under = sizes.filter { it.width <= maxW && it.height <= maxH }
        val sixteenByNine = under.filter(::isSixteenNine)
        return when {
            sixteenByNine.isNotEmpty() -> sixteenByNine.maxBy { it.width * it.height }
            under.isNotEmpty() -> under.maxBy { it.width * it.height }
            else -> sizes.minBy { it.width * it.height }
        }
    }

    /**
     * Returns null when the stream configuration map is absent or the lookup throws, and choose
     * treats null as having no sizes.
     */
    private fun outputSizes(cameraManager: CameraManager, cameraId: String): Array<Size>? =
        try {
            cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceTexture::class.java)
        } catch (e: Exception) {
            null
        }

    private fun isSixteenNine(size: Size): Boolean {
        val ratio = size.width.toFloat() / size.height.toFloat()
        val target = 16f / 9f
        // A tolerance of 0.05 accepts 1920x1088 (ratio 1.765, about 0.013 off 1.778) and rejects
        // 1440x1080 (ratio 1.333).
        return abs(ratio - target) < 0.05f
    }
}
