/*
 * Resolves a Twitch login to a user id by posting a GraphQL query to the fetcher's Twitch GQL URL,
 * using the fetcher's HTTP client, headers and media type. A non-successful HTTP status and any
 * thrown error both become IdLookup.Failed. Otherwise twitchUserLookup turns the response body
 * into the result.
 */
package com.meldenor.stream.core.chatclient

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class ResolveTwitchUserIdTask(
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
                .header("Client-ID", ThirdPartyEmoteFetcher.TWITCH_WEB_CLIENT_ID)
                .header("User-Agent", ThirdPartyEmoteFetcher.BROWSER_UA)
                .post(body.toRequestBody(ThirdPartyEmoteFetcher.JSON_MEDIA_TYPE))
                .build()
            // execute() blocks the calling thread; use closes the response on every path,
            // including the early Failed return.
            fetcher.http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(ThirdPartyEmoteFetcher.TAG, "twitch user id: HTTP ${response.code} for login=$login")
                    return@runCatching IdLookup.Failed
                }
                // peekBody reads at most MAX_RESPONSE_BYTES, so a larger body reaches the parser
                // truncated.
                twitchUserLookup(response.peekBody(ThirdPartyEmoteFetcher.MAX_RESPONSE_BYTES).string())
            }
        }.getOrElse { error ->
            Log.w(ThirdPartyEmoteFetcher.TAG, "twitch user id: ${error.javaClass.simpleName} for login=$login")
            IdLookup.Failed
        }
}
