/*
 * Downloads global and per-channel emote lists from the 7TV and BTTV HTTP APIs and turns each JSON
 * body into a list of ThirdPartyEmote with the imported parsers. Each fetch method builds a URL
 * and passes it to get, which retries getOnce. A null from get becomes an empty list. globalEmotes
 * and channelEmotes run two tasks at once and join their results with 7TV first. Only globalEmotes
 * writes the two cached global lists, and it does so under a mutex. The top-level retryResolve and
 * twitchUserLookup sort Twitch user-id lookups into the IdLookup cases Found, NotFound and Failed.
 */
package com.meldenor.stream.core.chatclient

import android.util.Log
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.parseBttvChannelEmotes
import com.meldenor.stream.core.chat.parseBttvGlobalEmotes
import com.meldenor.stream.core.chat.parseSevenTvChannelEmotes
import com.meldenor.stream.core.chat.parseSevenTvGlobalEmotes
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ThirdPartyEmoteFetcher(
    client: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val sevenTvBaseUrl: String = "https://7tv.io/v3",
    private val bttvBaseUrl: String = "https://api.betterttv.net/3",
    internal val twitchGqlUrl: String = "https://gql.twitch.tv/gql",
) {
    /**
     * The derived client keeps the caller's settings but caps each whole call at 15 seconds, so
     * two failed attempts in get take at most about 31 seconds including the retry delay.
     */
    internal val http: OkHttpClient = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()

    /**
     * Both caches stay empty until a globalEmotes call has awaited its tasks.
     */
    internal var cachedSevenTvGlobal: List<ThirdPartyEmote> = emptyList()
    internal var cachedBttvGlobal: List<ThirdPartyEmote> = emptyList()
    /**
     * Overlapping globalEmotes calls run one after another, so the writes to the two caches never
     * interleave.
     */
    private val globalMutex = Mutex()

    /**
     * A 404 is logged here because the global set is expected to exist. Failure and an empty set
     * both come back as an empty list.
     */
    suspend fun fetchSevenTvGlobal(): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        get("$sevenTvBaseUrl/emote-sets/global", warnOn404 = true)
            ?.let(::parseSevenTvGlobalEmotes) ?: emptyList()
    }

    /**
     * A missing channel gives a silent 404 and an empty list. The platform and id go into the path
     * as given.
     */
    suspend fun fetchSevenTvChannel(platform: String, platformUserId: String): List<ThirdPartyEmote> =
        withContext(ioDispatcher) {
            get("$sevenTvBaseUrl/users/$platform/$platformUserId")
                ?.let(::parseSevenTvChannelEmotes) ?: emptyList()
        }

    suspend fun fetchBttvGlobal(): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        get("$bttvBaseUrl/cached/emotes/global", warnOn404 = true)
            ?.let(::parseBttvGlobalEmotes) ?: emptyList()
    }

    suspend fun fetchBttvChannel(platform: String, platformUserId: String): List<ThirdPartyEmote> =
        withContext(ioDispatcher) {
            get("$bttvBaseUrl/cached/users/$platform/$platformUserId")
                ?.let(::parseBttvChannelEmotes) ?: emptyList()
        }

    /**
     * The task object runs as the withContext block on the IO dispatcher.
     */
    suspend fun resolveTwitchUserId(login: String): IdLookup<String> =
        withContext(ioDispatcher, ResolveTwitchUserIdTask(login, this))

    suspend fun globalEmotes(): List<ThirdPartyEmote> = globalMutex.withLock {
        coroutineScope {
            // Both tasks start before either is awaited, so the wait lasts about as long as the
            // slower one.
            val sevenTvDeferred = async(
                block = SevenTvGlobalEmotesTask(this@ThirdPartyEmoteFetcher),
            )
            val bttvDeferred = async(
                block = BttvGlobalEmotesTask(this@ThirdPartyEmoteFetcher),
            )
            // If the BTTV await throws, the 7TV cache has already been replaced and the BTTV cache
            // keeps its old value.
            cachedSevenTvGlobal = sevenTvDeferred.await()
            cachedBttvGlobal = bttvDeferred.await()
            cachedSevenTvGlobal + cachedBttvGlobal
        }
    }

    /**
     * Unlike globalEmotes, this takes no lock and caches nothing.
     */
    suspend fun channelEmotes(platform: String, platformUserId: String): List<ThirdPartyEmote> = coroutineScope {
        val sevenTvDeferred = async(
            block = SevenTvChannelEmotesTask(
                this@ThirdPartyEmoteFetcher,
                platform,
                platformUserId,
            ),
        )
        val bttvDeferred = async(
            block = BttvChannelEmotesTask(
                platform,
                this@ThirdPartyEmoteFetcher,
                platformUserId,
            ),
        )
        sevenTvDeferred.await() + bttvDeferred.await()
    }

    /**
     * For example, a 500 on the first attempt leads to a 1000 ms wait. A second 500 ends the loop
     * and returns null.
     */
    internal suspend fun get(url: String, warnOn404: Boolean = false): String? = withContext(ioDispatcher) {
        // Only failed attempts are retried; a 404 ends the lookup right away.
        repeat(GET_ATTEMPTS) { attempt ->
            when (val lookup = getOnce(url, warnOn404)) {
                is IdLookup.Found -> return@withContext lookup.value
                IdLookup.NotFound -> return@withContext null
                // No delay follows the last attempt.
                IdLookup.Failed -> if (attempt < GET_ATTEMPTS - 1) delay(GET_RETRY_DELAY_MS)
            }
        }
        // This is reached only when every attempt failed.
        null
    }

    private fun getOnce(url: String, warnOn404: Boolean): IdLookup<String> {
        // Exceptions from building or running the request become Failed, so they are retried like
        // HTTP errors.
        return runCatching {
            val request = Request.Builder().url(url)
                .header("Accept", "application/json")
                .build()
            // use closes the response. peekBody reads at most MAX_RESPONSE_BYTES, so a larger body
            // is cut off at that size.
            http.newCall(request).execute().use { response ->
                when {
                    // The 404 check comes before isSuccessful so that it maps to NotFound and is
                    // not retried.
                    response.code == 404 -> {
                        if (warnOn404) Log.w(TAG, "third-party emote fetch: unexpected 404 for $url")
                        IdLookup.NotFound
                    }
                    !response.isSuccessful -> {
                        Log.w(TAG, "third-party emote fetch: HTTP ${response.code} for $url")
                        IdLookup.Failed
                    }
                    else -> IdLookup.Found(response.peekBody(MAX_RESPONSE_BYTES).string())
                }
            }
        }.getOrElse { throwable ->
            Log.w(TAG, "third-party emote fetch: ${throwable.javaClass.simpleName} for $url")
            IdLookup.Failed
        }
    }

    internal companion object {
        const val TAG = "ThirdPartyEmoteFetcher"
        const val GET_ATTEMPTS = 2
        const val GET_RETRY_DELAY_MS = 1_000L
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        const val MAX_RESPONSE_BYTES = 2L * 1024 * 1024
        const val TWITCH_WEB_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

        const val BROWSER_UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * Retries a [resolve] call up to [attempts] times. A failed attempt is retried after
 * [delayMs]. [IdLookup.NotFound] stops immediately; [IdLookup.Failed] is retried.
 * Returns null if every attempt failed or the user does not exist.
 */
internal suspend fun <T> retryResolve(
    attempts: Int = 3,
    delayMs: Long = 3_000L,
    resolve: suspend () -> IdLookup<T>,
): T? {
    repeat(attempts) { attempt ->
        when (val lookup = resolve()) {
            is IdLookup.Found -> return lookup.value
            IdLookup.NotFound -> return null
            // With the defaults, three Failed results wait 3000 ms twice, 6 seconds in all, and
            // then return null.
            IdLookup.Failed -> if (attempt < attempts - 1) delay(delayMs)
        }
    }
    return null
}

/**
 * Classifies a Twitch GQL `{ "data": { "user": { "id" } } }` response body. Returns
 * [IdLookup.NotFound] when the response explicitly reports the user absent
 * (`"user": null` alongside no errors), and [IdLookup.Failed] for anything else that
 * isn't a usable id: a body that isn't a JSON object, a GraphQL `errors` array, a missing
 * `data`, a `data` object without a user field, or a blank id.
 */
internal fun twitchUserLookup(body: String): IdLookup<String> {
    // A body that is not valid JSON, or whose top level is an array, throws here and becomes
    // Failed.
    val json = runCatching { JSONObject(body) }.getOrNull()
        ?: return IdLookup.Failed

    val errors = json.optJSONArray("errors")
    // An empty errors array does not count as an error.
    if (errors != null && errors.length() > 0) return IdLookup.Failed

    val data = json.optJSONObject("data") ?: return IdLookup.Failed
    // has separates a missing user key (Failed) from "user": null (NotFound).
    if (!data.has("user")) return IdLookup.Failed

    // optJSONObject gives null for a JSON null and also for a user value that is not an object,
    // and both cases become NotFound.
    val user = data.optJSONObject("user") ?: return IdLookup.NotFound
    // optString returns an empty string for a missing id, which fails the blank check and gives
    // Failed.
    return user.optString("id").takeIf { it.isNotBlank() }
        ?.let { IdLookup.Found(it) }
        ?: IdLookup.Failed
}
