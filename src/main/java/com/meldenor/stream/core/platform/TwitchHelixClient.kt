package com.meldenor.stream.core.platform

import java.net.URLEncoder

/** Base URL for the Helix `/streams` endpoint. */
const val HELIX_STREAMS_URL = "https://api.twitch.tv/helix/streams"

/**
 * Fetch one channel's live status from the Helix `/streams` API. A 401 maps to
 * [HelixStreamResult.Unauthorized]; no response or any other non-2xx maps to
 * [HelixStreamResult.TransportError].
 */
suspend fun fetchHelixStreamStatus(
    http: HttpClient,
    token: String,
    channel: String,
): HelixStreamResult {
    // The channel is URL-encoded so reserved characters cannot alter the query string.
    val url = "$HELIX_STREAMS_URL?user_login=${URLEncoder.encode(channel, "UTF-8")}"
    val headers = mapOf(
        "Client-Id" to TWITCH_CLIENT_ID,
        "Authorization" to "Bearer $token",
    )
    val response = http.get(url, headers) ?: return HelixStreamResult.TransportError
    return when {
        // 401 is checked before the general failure case so the caller can tell a rejected token
        // from a network or server error.
        response.code == 401 -> HelixStreamResult.Unauthorized
        !response.isSuccessful() -> HelixStreamResult.TransportError
        else -> HelixStreamResult.Ok(response.body?.let { parseHelixStreamStatus(it) })
    }
}
