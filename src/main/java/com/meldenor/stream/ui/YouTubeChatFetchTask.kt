/*
 * Performs one blocking JSON GET through the chat view model's shared client and wraps the outcome
 * as a Fetch of success flag and bounded body.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

// Any failure (network or body read) yields an unsuccessful fetch with no body.
internal class YouTubeChatFetchTask(
    private val url: String,
    private val model: YouTubeChatViewModel,
) : suspend (CoroutineScope) -> YouTubeChatViewModel.Fetch {
    override suspend fun invoke(scope: CoroutineScope): YouTubeChatViewModel.Fetch = runCatching {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        // The body is read whatever the status code, and use closes the response afterwards.
        model.client.newCall(request).execute().use { r ->
            YouTubeChatViewModel.Fetch(r.isSuccessful, r.body?.readBoundedLogged("YouTube"))
        }
    }.getOrDefault(YouTubeChatViewModel.Fetch(false, null))
}
