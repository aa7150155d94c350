package com.meldenor.stream.ui

import okhttp3.WebSocket

// Closes the socket when the awaiting coroutine is cancelled.
internal class KickSocketCancelHandler(private val socket: WebSocket) : (Throwable?) -> Unit {
    /**
     * The cause is ignored; any cancellation closes the socket with the normal close code.
     */
    override fun invoke(cause: Throwable?) {
        socket.close(KickChatViewModel.NORMAL_CLOSE, null)
    }
}
