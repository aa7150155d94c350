package com.meldenor.stream.core.chatclient

import kotlinx.coroutines.delay
import org.json.JSONObject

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
    val json = runCatching { JSONObject(body) }.getOrNull()
        ?: return IdLookup.Failed

    val errors = json.optJSONArray("errors")
    if (errors != null && errors.length() > 0) return IdLookup.Failed

    val data = json.optJSONObject("data") ?: return IdLookup.Failed
    if (!data.has("user")) return IdLookup.Failed

    val user = data.optJSONObject("user") ?: return IdLookup.NotFound
    return user.optString("id").takeIf { it.isNotBlank() }
        ?.let { IdLookup.Found(it) }
        ?: IdLookup.Failed
}
