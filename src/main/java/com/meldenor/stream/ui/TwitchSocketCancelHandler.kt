package com.meldenor.stream.ui

import okhttp3.WebSocket

internal class TwitchSocketCancelHandler(private val socket: WebSocket) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        socket.close(TwitchChatViewModel.NORMAL_CLOSE, null)
    }
}
