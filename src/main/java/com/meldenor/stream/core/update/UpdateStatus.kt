package com.meldenor.stream.core.update

/** Update state. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data class UpToDate(val checkedAtMs: Long) : UpdateStatus
    /** A newer build exists while live; the user must confirm before it proceeds. */
    data class ConfirmWhileLive(val manifest: UpdateManifest) : UpdateStatus
    /**
     * Same manifest as ConfirmWhileLive, but with no confirmation step.
     */
    data class Available(val manifest: UpdateManifest) : UpdateStatus
    /**
     * Nullable, so a download can be reported without a known progress value.
     */
    data class Downloading(val fraction: Float?) : UpdateStatus
    data object NeedsInstallPermission : UpdateStatus
    data object Installing : UpdateStatus
    data class Error(val message: String) : UpdateStatus
}
