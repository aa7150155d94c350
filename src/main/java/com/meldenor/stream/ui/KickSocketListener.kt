package com.meldenor.stream.ui

import android.os.SystemClock
import com.meldenor.stream.settings.KickChannelIds
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Bridges socket events to the awaiting coroutine: a close or a failure resumes it.
 */
class KickSocketListener internal constructor(
    private val lastAliveAt: AtomicLong,
    private val model: KickChatViewModel,
    private val ids: KickChannelIds,
    private val gen: Int,
    private val subscribedAt: AtomicLong,
    private val endAtMs: AtomicLong,
    private val cont: CancellableContinuation<Unit>,
) : WebSocketListener() {

    override fun onMessage(ws: WebSocket, text: String) {
        // ANY inbound frame (subscription succeeded, a chat message, or a
        // keep-alive) proves the socket is alive.
        lastAliveAt.set(SystemClock.elapsedRealtime())
        model.handleFrame(ws, text, ids, gen, subscribedAt)
    }

    // The server started closing: record the end and answer with a normal close.
    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
        // Recorded here as well as in onClosed, so the end is noted even if a failure follows
        // instead of onClosed.
        model.markEndObserved(endAtMs)
        ws.close(KickChatViewModel.NORMAL_CLOSE, null)
    }
    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        model.markEndObserved(endAtMs)
        // isActive guards against resuming twice or after cancellation, since a second resume
        // throws.
        if (cont.isActive) cont.resume(Unit)
    }
    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        // A failure records no end; it only releases the waiting coroutine.
        if (cont.isActive) cont.resume(Unit)
    }
}
