package com.meldenor.stream.ui

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class TwitchSocketListener(
    private val channel: String,
    private val lastAliveAt: AtomicLong,
    private val viewModel: TwitchChatViewModel,
    private val gen: Int,
    private val connectedAt: AtomicLong,
    private val endAtMs: AtomicLong,
    private val cont: CancellableContinuation<Unit>,
) : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
        ws.send("CAP REQ :twitch.tv/tags twitch.tv/commands")
        // Anonymous justinfan* nick for read-only chat.
        ws.send("NICK justinfan${(1000..99999).random()}")
        ws.send("JOIN #$channel")
    }

    override fun onMessage(ws: WebSocket, text: String) {
        // Any inbound frame counts as a sign that the link is alive.
        lastAliveAt.set(SystemClock.elapsedRealtime())
        text.split("\r\n").forEach { line ->
            if (line.isNotEmpty()) viewModel.handleLine(ws, line, gen, connectedAt)
        }
    }

    /** Start of server-initiated close — record the end (see [endAtMs]) and echo the close. */
    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
        viewModel.markEndObserved(endAtMs)
        ws.close(TwitchChatViewModel.NORMAL_CLOSE, null)
    }

    /**
     * End of the close: record the end and resume the pending continuation
     * so the awaiting coroutine can return.
     */
    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        viewModel.markEndObserved(endAtMs)
        if (cont.isActive) cont.resume(Unit)
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        if (cont.isActive) cont.resume(Unit)
    }
}
