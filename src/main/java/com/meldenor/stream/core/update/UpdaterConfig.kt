package com.meldenor.stream.core.update

/**
 * Self-update configuration: the manifest URL, the SHA-256 of the expected signing certificate,
 * and the running build's [currentVersionCode] and [currentBuildEpoch].
 */
data class UpdaterConfig(
    val manifestUrl: String,
    val certSha256: String,
    val currentVersionCode: Int,
    val currentBuildEpoch: Long,
)
