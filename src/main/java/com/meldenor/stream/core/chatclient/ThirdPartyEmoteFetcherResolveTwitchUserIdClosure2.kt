package com.meldenor.stream.core.chatclient

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class ThirdPartyEmoteFetcherResolveTwitchUserIdClosure2(
    private val login: String,
    private val fetcher: ThirdPartyEmoteFetcher,
) : suspend (CoroutineScope) -> IdLookup<String> {
    override suspend fun invoke(scope: CoroutineScope): IdLookup<String> =
        runCatching {
            val body = JSONObject()
                .put(
                    "query",
                    "query(\$login:String!){user(login:\$login){id}}",
                )
                .put("variables", JSONObject().put("login", login))
                .toString()
            val request = Request.Builder()
                .url(fetcher.twitchGqlUrl)
                .header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
                )
                .post(body.toRequestBody(ThirdPartyEmoteFetcher.JSON_MEDIA_TYPE))
                .build()
            fetcher.http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("ThirdPartyEmoteFetcher", "twitch user id: HTTP ${response.code} for login=$login")
                    return@runCatching IdLookup.Failed
                }
                // Read at most 2 MiB of the response body.
                twitchUserLookup(response.peekBody(2_097_152L).string())
            }
        }.getOrElse { error ->
            Log.w("ThirdPartyEmoteFetcher", "twitch user id: ${error.javaClass.simpleName} for login=$login")
            IdLookup.Failed
        }
}
