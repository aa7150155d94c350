package com.meldenor.stream.ui

/**
 * True when either the viewers or the uptime badge option is on.
 */
internal class YouTubeAnyBadgeEnabledCombiner : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(viewers: Boolean, uptime: Boolean): Boolean = viewers || uptime
}
