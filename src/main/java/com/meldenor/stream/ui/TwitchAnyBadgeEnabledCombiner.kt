package com.meldenor.stream.ui

internal class TwitchAnyBadgeEnabledCombiner : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(foreground: Boolean, network: Boolean): Boolean = foreground || network
}
