/*
 * Builds camera descriptions from Camera2 characteristics and lists the camera ID sets that can
 * stream at the same time. enumerateCameras reads each ID's CameraCharacteristics once and passes
 * it to small private helpers, each turning one characteristic into a CameraInfo field, with null,
 * false, UNKNOWN or 0 when a key is absent. A failure on one camera, or in the concurrency query,
 * is logged and becomes a skipped entry or an empty list, so callers get partial results instead
 * of an exception.
 */
package com.meldenor.stream.core.camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.ConcurrentCameraCombination
import com.meldenor.stream.core.common.LensFacing
import javax.inject.Inject
import kotlin.math.atan
import kotlin.math.roundToInt

class CameraRepositoryImpl @Inject constructor(
    private val cameraManager: CameraManager,
) : CameraRepository {

    private companion object {
        @Deprecated("OEM diagnostic — run: adb logcat -s MeldeNor* to see full camera enumeration details")
        const val DIAG_TAG = "MeldeNorDiag"
    }

    /**
     * Reading cameraIdList sits outside the try, so a CameraAccessException there still reaches
     * the caller.
     */
    @Throws(CameraAccessException::class)
    override fun enumerateCameras(): List<CameraInfo> =
        cameraManager.cameraIdList.mapNotNull { id ->
            try {
                val c = cameraManager.getCameraCharacteristics(id)
                CameraInfo(
                    id = id,
                    lensFacing = lensFacing(c),
                    isLogicalMultiCamera = isLogicalMultiCamera(c),
                    physicalCameraIds = c.physicalCameraIds,
                    sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                    horizontalFovDegrees = horizontalFovDegrees(c),
                    videoStabilizationSupported = videoStabilizationSupported(c),
                    flashAvailable = flashAvailable(c),
                )
            } catch (e: Exception) {
                // One buggy camera shouldn't block enumeration of other cameras.
                Log.w(DIAG_TAG, "getCameraCharacteristics failed for id=$id — skipping this camera", e)
                // mapNotNull drops this ID, so the result keeps cameraIdList order minus the
                // failed cameras.
                null
            }
        }

    override fun getConcurrentCameraCombinations(): List<ConcurrentCameraCombination> =
        // Guard so single-camera operation is unaffected if the query fails.
        try {
            // Sorting gives each combination a stable order, e.g. the set {"2","0"} becomes
            // ["0","2"].
            cameraManager.concurrentCameraIds.map { set ->
                ConcurrentCameraCombination(set.sorted())
            }
        } catch (e: Exception) {
            Log.w(DIAG_TAG, "concurrentCameraIds query failed — dual camera unavailable on this device", e)
            // Callers cannot tell a failed query from a device with no concurrent sets.
            emptyList()
        }

    private fun lensFacing(c: CameraCharacteristics): LensFacing =
        when (c.get(CameraCharacteristics.LENS_FACING)) {
            // A missing LENS_FACING key gives null and falls to UNKNOWN.
            CameraCharacteristics.LENS_FACING_BACK     -> LensFacing.BACK
            CameraCharacteristics.LENS_FACING_FRONT    -> LensFacing.FRONT
            CameraCharacteristics.LENS_FACING_EXTERNAL -> LensFacing.EXTERNAL
            else -> LensFacing.UNKNOWN
        }

    private fun horizontalFovDegrees(c: CameraCharacteristics): Int? {
        // The shortest focal length gives the widest angle; an empty array yields null.
        val focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: return null
        val size  = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return null
        // A zero focal length would divide by zero in the atan argument below.
        if (focal <= 0f) return null
        // Use the sensor's horizontal dimension, accounting for sensor orientation.
        // Rotated sensors (common on Android) have width/height swapped from the application's perspective.
        val orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // Orientation 90 or 270 takes the sensor height; 0 or 180 takes the width.
        val horizontalDim = if (orientation % 180 == 0) size.width else size.height
        // With a width of 6.4 mm and a focal length of 4.0 mm: atan(6.4 / 8.0) ≈ 38.66°, doubled ≈
        // 77.3, rounded to 77.
        return Math.toDegrees(2.0 * atan(horizontalDim / (2.0 * focal))).roundToInt()
    }

    private fun isLogicalMultiCamera(c: CameraCharacteristics): Boolean {
        val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: return false
        return CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA in caps
    }

    private fun videoStabilizationSupported(c: CameraCharacteristics): Boolean {
        val modes = c.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: return false
        // OFF (0) doesn't count; any other mode means stabilization is configurable.
        return modes.any { it != CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF }
    }

    /**
     * Comparing with true also treats a missing key as false.
     */
    private fun flashAvailable(c: CameraCharacteristics): Boolean =
        c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
}
