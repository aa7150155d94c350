package com.meldenor.stream.core.common

/**
 * Equality covers every field, so entries sharing an id still differ when any property differs;
 * omitted capabilities default to false.
 */
data class CameraInfo(
    val id: String,
    val lensFacing: LensFacing,
    /** True if this is a logical multi-camera. */
    val isLogicalMultiCamera: Boolean,
    /** Underlying physical sensor IDs when isLogicalMultiCamera. */
    val physicalCameraIds: Set<String>,
    /** Sensor orientation in degrees. */
    val sensorOrientation: Int,
    /** Horizontal field of view, if the device reports it. */
    val horizontalFovDegrees: Int? = null,
    /** True if video stabilization is available for this camera. */
    val videoStabilizationSupported: Boolean = false,
    val flashAvailable: Boolean = false,
)
