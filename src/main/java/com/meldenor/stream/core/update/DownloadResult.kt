/*
 * Outcome of an update download: the verified APK file, an error message, or cancellation.
 */
package com.meldenor.stream.core.update

import java.io.File

sealed interface DownloadResult {
    data class Ok(val apk: File) : DownloadResult
    data class Error(val message: String) : DownloadResult
    data object Cancelled : DownloadResult
}
