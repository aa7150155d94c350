package com.meldenor.stream.core.update

import android.content.Intent
import java.io.File

/**
 * Contract for the platform-specific auto-updater. [AndroidAppUpdater] is the Android
 * implementation.
 */
interface AppUpdater {
    /** The running build's `versionCode`, as compiled into this binary. */
    val currentVersionCode: Int

    /** The build epoch of the running binary, as supplied by the updater configuration. */
    val currentBuildEpoch: Long

    /** True only when a valid signing-cert pin and an HTTPS manifest URL are configured. */
    val isSupported: Boolean

    /**
     * Fetches the manifest from the configured URL. A null result leaves nothing to pass to
     * downloadAndVerify, which needs a non-null manifest.
     */
    suspend fun fetchManifest(): UpdateManifest?

    /** Downloads the manifest's APK to app-private storage, then verifies it before returning. */
    suspend fun downloadAndVerify(manifest: UpdateManifest, onProgress: (Float?) -> Unit): DownloadResult

    /** Whether the "install unknown apps" permission is already granted for this app. */
    fun canInstall(): Boolean

    /** Intent to the per-app "Install unknown apps" settings screen for this package. */
    fun unknownSourcesSettingsIntent(): Intent

    /** Hands the verified APK to the system installer. The caller's UI may be replaced by the system install prompt. */
    suspend fun install(apk: File)
}
