// Stand-in, not app code: the YouTube Data API v3 (www.googleapis.com) on loopback. It answers
// `youtube/v3/videos` (liveStreamingDetails) and `youtube/v3/liveChat/messages` from the keys,
// videos and chat lines a test feeds it, pages chat by `pageToken` with `pollingIntervalMillis`,
// and gives Google's error body for an unknown key (keyInvalid), a chat id no video has
// (liveChatNotFound) and a spent quota (quotaExceeded).
package com.meldenor.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class YouTubeStandIn : AutoCloseable {
    class Video(
        @Volatile var chatId: String?,
        @Volatile var viewers: Int?,
        @Volatile var startedAt: String?,
        @Volatile var endedAt: String? = null,
    )

    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val videos = ConcurrentHashMap<String, Video>()
    @Volatile var quotaExceeded = false
    @Volatile var pollingIntervalMillis = 5_000L
    private val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val server = tlsServer("www.googleapis.com", ::answer)

    /** Posts a text message by [author] to the live chat [chatId]. */
    fun say(chatId: String, id: String, author: String, text: String, publishedAt: String) {
        chats.getOrPut(chatId) { CopyOnWriteArrayList() } += JSONObject().put("id", id)
            .put("snippet", JSONObject().put("type", "textMessageEvent").put("displayMessage", text).put("publishedAt", publishedAt))
            .put("authorDetails", JSONObject().put("displayName", author))
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (quotaExceeded) return error(403, "quotaExceeded")
        if (url.queryParameter("key") !in keys) return error(400, "keyInvalid")
        return when (url.encodedPath) {
            "/youtube/v3/videos" -> {
                val items = JSONArray()
                videos[url.queryParameter("id")]?.let { v ->
                    items.put(JSONObject().put("id", url.queryParameter("id")).put("liveStreamingDetails", JSONObject()
                        .put("activeLiveChatId", v.chatId).put("concurrentViewers", v.viewers?.toString())
                        .put("actualStartTime", v.startedAt).put("actualEndTime", v.endedAt)))
                }
                jsonResponse(JSONObject().put("items", items))
            }
            "/youtube/v3/liveChat/messages" -> {
                val chatId = url.queryParameter("liveChatId")
                if (videos.values.none { it.chatId == chatId }) return error(403, "liveChatNotFound")
                val lines = chats[chatId].orEmpty().toList()
                val from = url.queryParameter("pageToken")?.toInt() ?: 0
                jsonResponse(JSONObject().put("items", JSONArray(lines.drop(from)))
                    .put("nextPageToken", lines.size.toString()).put("pollingIntervalMillis", pollingIntervalMillis))
            }
            else -> error(404, "notFound")
        }
    }

    private fun error(code: Int, reason: String): MockResponse = jsonResponse(JSONObject().put("error",
        JSONObject().put("code", code).put("errors", JSONArray().put(JSONObject().put("reason", reason)))), code)

    override fun close() = server.shutdown()
}
