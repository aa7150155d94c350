package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.core.platform.HttpResponse
import com.meldenor.stream.net.readBoundedLogged
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [HttpClient] implemented over OkHttp. A failed request surfaces as an exception, which [getOrNull] turns into `null`;
 * the body is only read for a successful response.
 */
class OkHttpGetClient(private val http: OkHttpClient) : HttpClient {
    /**
     * Every header() call replaces any earlier value for the same name. OkHttp compares header
     * names without case, so two map keys that differ only in case leave the later one.
     */
    override suspend fun get(url: String, headers: Map<String, String>): HttpResponse? = runCatching {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        // use() closes the response so its connection is released, even when the body is left
        // unread.
        http.newCall(request).execute().use { response ->
            HttpResponse(response.code, response.body?.takeIf { response.isSuccessful }?.readBoundedLogged("Twitch"))
        }
    }.getOrNull()
}
