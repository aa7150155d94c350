package com.meldenor.stream.net

import android.util.Log
import java.io.IOException
import okhttp3.ResponseBody

/**
 * Upper bound on a bounded [readBounded] read when the caller doesn't pass one: 4 MiB.
 */
const val MAX_CHAT_RESPONSE_BYTES: Long = 4L * 1024 * 1024

/**
 * Read an HTTP response body into a String, but never materialize more than [maxBytes].
 */
@Throws(IOException::class)
fun ResponseBody.readBounded(maxBytes: Long = MAX_CHAT_RESPONSE_BYTES): String {
    // Excluding Long.MAX_VALUE keeps maxBytes + 1 below from overflowing.
    require(maxBytes in 1..(Long.MAX_VALUE - 1)) { "maxBytes out of range: $maxBytes" }
    val contentLength = contentLength()
    // contentLength() is -1 when unknown, so only a declared oversize length is rejected before
    // reading.
    if (contentLength > maxBytes) {
        throw ResponseBodyTooLargeException("response body $contentLength B exceeds cap $maxBytes B")
    }
    val source = source()
    // Buffer one byte past the cap; a shorter body ends early, so more than maxBytes buffered
    // means oversized.
    source.request(maxBytes + 1)
    if (source.buffer.size > maxBytes) {
        throw ResponseBodyTooLargeException("response body exceeds cap $maxBytes B")
    }
    return string()
}

/** [readBounded] that logs a rejected oversized body as a skipped poll before rethrowing. */
@Throws(IOException::class)
fun ResponseBody.readBoundedLogged(
    platform: String,
    maxBytes: Long = MAX_CHAT_RESPONSE_BYTES,
): String {
    return try {
        readBounded(maxBytes)
    } catch (e: ResponseBodyTooLargeException) {
        Log.w("BoundedResponse",
            "$platform response body exceeded the $maxBytes B cap — rejected; " +
                "this chat/status poll was skipped (not a network drop). If this recurs the cap " +
                "or the endpoint payload needs revisiting.")
        throw e
    }
}
