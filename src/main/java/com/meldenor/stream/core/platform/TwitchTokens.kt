package com.meldenor.stream.core.platform

/**
 * The user's Twitch credentials from an OAuth 2.0 device authorization: a bearer [accessToken]
 * used for authenticated calls, and a [refreshToken] exchanged for a new [accessToken].
 * [expiryMs] is the access token's absolute expiry (epoch-ms).
 */
data class TwitchTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiryMs: Long,
)
