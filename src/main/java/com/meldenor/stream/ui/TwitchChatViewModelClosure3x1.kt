package com.meldenor.stream.ui

internal class TwitchChatViewModelClosure3x1 : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(foreground: Boolean, network: Boolean): Boolean = foreground || network
}
