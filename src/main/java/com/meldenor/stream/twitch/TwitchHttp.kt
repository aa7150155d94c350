package com.meldenor.stream.twitch

import javax.inject.Qualifier

/**
 * Qualifier for a Twitch-specific HTTP client.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class TwitchHttp
