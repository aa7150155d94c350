// Stand-in, not app code: a Rumble livestream API endpoint on loopback (plain HTTP on a free port;
// the app reads the URL from its Rumble API URL setting, so a test sets it to [url]). It answers the
// channel JSON the app polls (`livestreams` with `is_live`, `watching_now`, `created_on`, likes,
// dislikes and `chat.recent_messages`) from the live state and chat lines a test feeds it.
package com.meldenor.stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RumbleStandIn : AutoCloseable {
    /** Live while set. */
    @Volatile var viewers: Int? = null
    @Volatile var createdOn: String? = null
    @Volatile var likes = 0
    @Volatile var dislikes = 0
    private val messages = CopyOnWriteArrayList<JSONObject>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = jsonResponse(JSONObject().put("livestreams",
                JSONArray().apply { viewers?.let { put(stream(it)) } }))
        }
        start(StubTls.addressOf("localhost"), 0)
    }
    val url: String = server.url("/-livestream-api/get-data?key=test").toString()

    fun say(username: String, text: String, createdOn: String) {
        messages += JSONObject().put("username", username).put("text", text).put("created_on", createdOn)
    }

    private fun stream(watching: Int): JSONObject = JSONObject().put("is_live", true).put("watching_now", watching)
        .put("created_on", createdOn).put("likes", likes).put("dislikes", dislikes)
        .put("chat", JSONObject().put("recent_messages", JSONArray(messages)))

    override fun close() = server.shutdown()
}
