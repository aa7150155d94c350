// Stand-in, not app code: Kick on loopback. kick.com answers `api/v2/channels/{slug}` (channel id,
// chatroom id, livestream) and `api/v2/channels/{chatroomId}/messages` (recent chat) from the
// channels and lines a test feeds it; ws-us2.pusher.com speaks the Pusher protocol the app uses
// (connection_established, subscribe -> subscription_succeeded, ping -> pong) and delivers each
// event a test publishes to the sockets subscribed to its channel.
package com.meldenor.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class KickStandIn : AutoCloseable {
    /** A channel: live while [viewers] is set, since [startTime] (`yyyy-MM-dd HH:mm:ss` UTC). */
    class Channel(val id: String, val chatroomId: String) {
        @Volatile var viewers: Int? = null
        @Volatile var startTime: String? = null
        val recent: MutableList<JSONObject> = CopyOnWriteArrayList()
    }

    val channels = ConcurrentHashMap<String, Channel>()
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    private val rest = tlsServer("kick.com") { request ->
        val path = request.requestUrl!!.pathSegments
        val channel = channels[path.getOrNull(3)]
        when {
            path.size == 5 && path[4] == "messages" -> jsonResponse(JSONObject().put("data", JSONObject()
                .put("messages", JSONArray(channels.values.firstOrNull { it.chatroomId == path[3] }?.recent.orEmpty()))))
            path.size != 4 || channel == null -> jsonResponse(JSONObject().put("message", "Not Found"), 404)
            else -> jsonResponse(JSONObject().put("id", channel.id.toLong()).put("slug", path[3])
                .put("chatroom", JSONObject().put("id", channel.chatroomId.toLong()).put("channel_id", channel.id.toLong()))
                .put("livestream", channel.viewers?.let { JSONObject().put("is_live", true).put("viewer_count", it).put("start_time", channel.startTime) } ?: JSONObject.NULL))
        }
    }

    private val pusher = tlsServer("ws-us2.pusher.com") {
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                subscriptions[webSocket] = ConcurrentHashMap.newKeySet()
                webSocket.send(frame("pusher:connection_established", null, JSONObject().put("socket_id", "1.1").put("activity_timeout", 120)))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                when (message.optString("event")) {
                    "pusher:subscribe" -> {
                        val channel = message.getJSONObject("data").getString("channel")
                        subscriptions[webSocket]?.add(channel)
                        webSocket.send(frame("pusher_internal:subscription_succeeded", channel, JSONObject()))
                    }
                    "pusher:ping" -> webSocket.send(frame("pusher:pong", null, JSONObject()))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                subscriptions.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                subscriptions.remove(webSocket)
            }
        })
    }

    fun subscribed(channel: String): Boolean = subscriptions.values.any { channel in it }

    /** Sends [event] with [data] to every socket subscribed to [channel]. */
    fun publish(channel: String, event: String, data: JSONObject) {
        subscriptions.forEach { (socket, channels) -> if (channel in channels) socket.send(frame(event, channel, data)) }
    }

    private fun frame(event: String, channel: String?, data: JSONObject): String =
        JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString()

    override fun close() {
        rest.shutdown()
        pusher.shutdown()
    }
}
