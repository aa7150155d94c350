package com.meldenor.stream.core.platform

/**
 * The first leg of the Twitch device-code flow: [userCode] + [verificationUri] are what we show
 * the user; [deviceCode] is the opaque handle we then poll [TwitchAuthApi.pollForToken] with,
 * at most once per [intervalSec] seconds, until it expires after [expiresInSec].
 */
public data class DeviceCodeResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSec: Int,
    val expiresInSec: Int,
)
