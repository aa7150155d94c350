package com.meldenor.stream.twitch

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.HelixStreamResult
import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.core.platform.fetchHelixStreamStatus
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up a channel's live status through Twitch Helix.
 */
@Singleton
class TwitchHelix @Inject constructor(
    private val auth: TwitchAuthGate,
    private val client: HttpClient,
) {
    /**
     * The channel's current status, or `null` when no access token is available or for any failure. Uses the shared
     * [fetchHelixStreamStatus] mapper; a 401 is reported back to the auth gate via [TwitchAuthGate.onAuthRejected].
     */
    suspend fun getStream(channel: String): ChannelStatus? = withContext(Dispatchers.IO) {
        // With no token, no request is sent and no rejection is reported.
        val token = auth.validAccessToken() ?: return@withContext null
        try {
            // This when has no else branch, so a new result type will not compile until it is
            // handled here.
            when (val result = fetchHelixStreamStatus(client, token, channel)) {
                is HelixStreamResult.Ok -> result.status
                HelixStreamResult.Unauthorized -> {
                    // Only a 401 reports the token as rejected. Transport errors leave it as it
                    // is.
                    auth.onAuthRejected()
                    null
                }
                HelixStreamResult.TransportError -> null
            }
        } catch (ce: CancellationException) {
            // This catch must stay ahead of the Throwable one, which would otherwise turn
            // cancellation into null.
            throw ce // never swallow cancellation - let the coroutine unwind.
        } catch (e: Throwable) {
            // Any failure yields null.
            null
        }
    }

}
