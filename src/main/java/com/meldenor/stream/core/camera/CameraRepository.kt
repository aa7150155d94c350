/*
 * Contract for reading per-camera descriptions and the sets of camera IDs that can run together;
 * enumeration may throw CameraAccessException.
 */
package com.meldenor.stream.core.camera

import android.hardware.camera2.CameraAccessException
import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.ConcurrentCameraCombination

interface CameraRepository {
    @Throws(CameraAccessException::class)
    fun enumerateCameras(): List<CameraInfo>
    fun getConcurrentCameraCombinations(): List<ConcurrentCameraCombination>
}
