package com.meldenor.stream.ui

import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Fetches [url] as JSON through the view model's client. Returns the
 * bounded body on a successful response, null on a non-successful
 * response or on any failure.
 */
internal class YouTubeStatusFetchTask(
    private val url: String,
    private val model: YouTubeStatusViewModel,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = runCatching {
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        // use closes the response on every path, including non-successful ones, whose body is
        // never read.
        model.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.readBoundedLogged("YouTube") else null
        }
    }.getOrNull()
}
