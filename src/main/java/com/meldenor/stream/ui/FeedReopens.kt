package com.meldenor.stream.ui

/**
 * True when the preview mode or the camera id changed, so the feed has to reopen.
 */
fun feedReopens(
    oldMode: PreviewMode,
    oldCameraId: String?,
    newMode: PreviewMode,
    newCameraId: String?
): Boolean = oldMode != newMode || oldCameraId != newCameraId
