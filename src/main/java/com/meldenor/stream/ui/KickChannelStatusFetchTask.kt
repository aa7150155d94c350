/*
 * A blocking HTTP fetch run as a suspend task; the scope argument goes unused, and the view
 * model's shared REST client and browser User-Agent serve the request.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.optNullableRaw
import com.meldenor.stream.core.chat.parseChannelStartMs
import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the channel's `livestream` from `kick.com/api/v2/channels/{slug}`: absent or not live is
 * [ChannelStatus.Offline], else [ChannelStatus.Live] with `viewer_count` and `start_time`. Null on
 * any failure.
 */
internal class KickChannelStatusFetchTask(
    private val slug: String,
    private val model: KickChatViewModel,
) : suspend (CoroutineScope) -> ChannelStatus? {
    /**
     * runCatching turns network or JSON errors into null, so callers see one failure value.
     */
    override suspend fun invoke(scope: CoroutineScope): ChannelStatus? = runCatching {
        val request = Request.Builder()
            .url("https://kick.com/api/v2/channels/$slug")
            .header("User-Agent", KickChatViewModel.BROWSER_UA)
            .header("Accept", "application/json")
            .build()
        // execute() blocks the calling thread until the response arrives; use closes the response
        // on every path.
        model.restClient.newCall(request).execute().use { resp ->
            val body = resp.body?.takeIf { resp.isSuccessful }?.readBoundedLogged("Kick") ?: return@runCatching null
            val live = JSONObject(body).optJSONObject("livestream")
            if (live == null || !live.optBoolean("is_live")) return@runCatching ChannelStatus.Offline
            // isNull is true for a missing key too, so an absent viewer_count gives null viewers,
            // not zero.
            ChannelStatus.Live(
                viewers = if (live.isNull("viewer_count")) null else live.optInt("viewer_count"),
                startedAtMs = parseChannelStartMs(optNullableRaw(live, "start_time")),
            )
        }
    }.getOrNull()
}
