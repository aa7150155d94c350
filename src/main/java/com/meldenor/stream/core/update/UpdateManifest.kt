package com.meldenor.stream.core.update

/**
 * Parsed update manifest, fetched from the app-update manifest URL.
 *
 * buildEpoch = 0 means no epoch is available (versionCode comparison fallback);
 * buildEpoch > 0 is preferred for comparison.
 */
data class UpdateManifest(val versionCode: Int, val versionName: String, val apkUrl: String, val buildEpoch: Long = 0L)
