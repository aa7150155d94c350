// Stand-in for Twitch's servers, not app code: IRC-over-WebSocket chat (irc-ws.chat.twitch.tv), the
// device-code sign-in with refresh (id.twitch.tv/oauth2) and Helix /helix/streams (api.twitch.tv), each an
// okhttp MockWebServer on the loopback address the run's hosts file gives its name, port 443, answering
// from the state a tester sets: lines to relay, codes to approve, a channel's live state.
package com.meldenor.stubs

import java.io.Closeable
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class TwitchStandIn : Closeable {
    private var chat = MockWebServer()
    private val id = MockWebServer()
    private val api = MockWebServer()

    /** Open chat sockets and the channels each has joined. */
    private val joined = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    /** Device code -> user code, for codes not yet exchanged; the user codes a tester approved. */
    private val pending = ConcurrentHashMap<String, String>()
    private val approved = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val serial = AtomicInteger()
    /** Channel -> (viewers, start) while it is live. */
    private val live = ConcurrentHashMap<String, Pair<Int, Instant>>()

    /** Lifetime of the access tokens issued from now on. */
    @Volatile var tokenLifetimeSec = 3600L

    fun start(): TwitchStandIn {
        serveChat()
        serve(id, "id.twitch.tv", ::oauth)
        serve(api, "api.twitch.tv", ::helix)
        return this
    }

    private fun serveChat() = serve(chat, "irc-ws.chat.twitch.tv") { MockResponse().withWebSocketUpgrade(IrcListener()) }

    private fun serve(server: MockWebServer, host: String, answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.useHttps(StubTls.serverSocketFactory, false)
        server.start(StubTls.addressOf(host), 443)
    }

    /** Relays a raw IRC [line] to every socket that joined the `#channel` it names; returns how many. */
    fun send(line: String): Int {
        val channel = Regex(" #(\\S+)").find(line)?.groupValues?.get(1) ?: return 0
        return joined.filterValues { channel in it }.keys.count { it.send(line) }
    }

    /** Drops every open chat socket without a closing handshake, then takes new connections again. */
    fun dropChat() {
        chat.shutdown()
        joined.clear()
        chat = MockWebServer()
        serveChat()
    }

    /** The user approves [userCode] on the verification page. */
    fun approve(userCode: String) {
        approved += userCode
    }

    fun setLive(channel: String, viewers: Int, startedAt: Instant) {
        live[channel] = viewers to startedAt
    }

    private inner class IrcListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            joined[webSocket] = ConcurrentHashMap.newKeySet()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            for (line in text.split("\r\n").filter { it.isNotBlank() }) {
                val words = line.split(' ')
                // Any NICK gets only the 001 line, not the rest of the welcome Twitch sends, and
                // PART or PRIVMSG from the client get no answer.
                when (words[0]) {
                    "CAP" -> webSocket.send(":tmi.twitch.tv CAP * ACK ${line.substringAfter(" :", "")}")
                    "NICK" -> webSocket.send(":tmi.twitch.tv 001 ${words[1]} :Welcome, GLHF!")
                    "PING" -> webSocket.send("PONG :tmi.twitch.tv")
                    "JOIN" -> {
                        val channel = words[1].removePrefix("#")
                        joined[webSocket]?.add(channel)
                        // The JOIN echo always names justinfan, whatever nick the socket sent,
                        // while Twitch echoes the caller's own nick.
                        webSocket.send(":justinfan!justinfan@justinfan.tmi.twitch.tv JOIN #$channel")
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            joined.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            joined.remove(webSocket)
        }
    }

    private fun oauth(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return when (request.requestUrl?.encodedPath) {
            "/oauth2/device" -> {
                // The form's fields, such as client_id and scopes, are never read here, while
                // Twitch requires a client_id.
                val n = serial.incrementAndGet()
                pending["device-$n"] = "CODE$n"
                json(200, JSONObject().put("device_code", "device-$n").put("user_code", "CODE$n")
                    .put("verification_uri", "https://www.twitch.tv/activate").put("interval", 1).put("expires_in", 300))
            }
            "/oauth2/token" -> when (form["grant_type"]) {
                "urn:ietf:params:oauth:grant-type:device_code" -> {
                    val userCode = pending[form["device_code"]] ?: return error(400, "invalid device code")
                    if (userCode !in approved) return error(400, "authorization_pending")
                    pending.remove(form["device_code"])
                    grant()
                }
                "refresh_token" ->
                    if (refreshTokens.remove(form["refresh_token"])) grant() else error(400, "Invalid refresh token")
                else -> error(400, "unsupported grant type")
            }
            else -> error(404, "not found")
        }
    }

    private fun grant(): MockResponse {
        val n = serial.incrementAndGet()
        accessTokens += "access-$n"
        refreshTokens += "refresh-$n"
        return json(200, JSONObject().put("access_token", "access-$n").put("refresh_token", "refresh-$n")
            .put("expires_in", tokenLifetimeSec).put("token_type", "bearer"))
    }

    private fun helix(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad request")
        if (url.encodedPath != "/helix/streams") return error(404, "not found")
        // Only the bearer token is checked, not the Client-Id header that Helix requires, and a
        // token is still accepted after tokenLifetimeSec because nothing removes it from
        // accessTokens.
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in accessTokens) return error(401, "Invalid OAuth token")
        // Only one user_login is read, while Helix accepts several.
        val login = url.queryParameter("user_login").orEmpty()
        val data = JSONArray()
        live[login]?.let { (viewers, startedAt) ->
            data.put(JSONObject().put("user_login", login).put("type", "live").put("viewer_count", viewers)
                .put("started_at", startedAt.toString()))
        }
        return json(200, JSONObject().put("data", data))
    }

    private fun error(code: Int, message: String) = json(code, JSONObject().put("status", code).put("message", message))

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() {
        listOf(chat, id, api).forEach { it.shutdown() }
    }
}
