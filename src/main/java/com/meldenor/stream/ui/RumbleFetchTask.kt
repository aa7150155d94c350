package com.meldenor.stream.ui

import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import kotlin.io.use

/** Runs a single bounded HTTP GET and returns the body text on 2xx, null otherwise. */
internal class RumbleFetchTask(
    private val url: String,
    private val model: RumbleStatusViewModel,
) : suspend (CoroutineScope) -> String? {
    @Suppress("TooGenericExceptionCaught")
    override suspend fun invoke(scope: CoroutineScope): String? =
        try {
            // Non-2xx, a missing body or any thrown error all give null, so callers cannot tell
            // these failures apart.
            val request = Request.Builder().url(url).header("Accept", "application/json").build()
            // use closes the response on every path, including a failed status.
            model.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.readBoundedLogged("Rumble") else null
            }
        } catch (t: Throwable) {
            null
        }
}
