package com.meldenor.stream.ui

internal class TwitchAnyBadgeEnabledCombiner : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(viewers: Boolean, uptime: Boolean): Boolean = viewers || uptime
}
