// Stand-in, not app code: the third-party emote services on loopback. 7tv.io answers
// `v3/emote-sets/global` and `v3/users/{platform}/{id}`, api.betterttv.net `3/cached/emotes/global`
// and `3/cached/users/{platform}/{id}`, and gql.twitch.tv the `user(login)` id query, each from the
// emote sets (code -> id) and Twitch users (login -> id) a test feeds it; unknown users are 404 /
// `"user": null`.
package com.meldenor.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class EmoteStandIn : AutoCloseable {
    val sevenTvGlobal = ConcurrentHashMap<String, String>()
    val bttvGlobal = ConcurrentHashMap<String, String>()
    /** Channel sets keyed `platform/userId`. */
    val sevenTvUsers = ConcurrentHashMap<String, Map<String, String>>()
    val bttvUsers = ConcurrentHashMap<String, Map<String, String>>()
    val twitchUsers = ConcurrentHashMap<String, String>()

    private val sevenTv = tlsServer("7tv.io") { request ->
        val path = request.requestUrl!!.encodedPath
        when {
            path == "/v3/emote-sets/global" -> jsonResponse(JSONObject().put("emotes", emotes(sevenTvGlobal, "name")))
            path.startsWith("/v3/users/") -> sevenTvUsers[path.removePrefix("/v3/users/")]
                ?.let { jsonResponse(JSONObject().put("emote_set", JSONObject().put("emotes", emotes(it, "name")))) }
                ?: jsonResponse(JSONObject().put("error", "user not found"), 404)
            else -> jsonResponse("{}", 404)
        }
    }

    private val bttv = tlsServer("api.betterttv.net") { request ->
        val path = request.requestUrl!!.encodedPath
        when {
            path == "/3/cached/emotes/global" -> jsonResponse(emotes(bttvGlobal, "code"))
            path.startsWith("/3/cached/users/") -> bttvUsers[path.removePrefix("/3/cached/users/")]
                ?.let { jsonResponse(JSONObject().put("channelEmotes", emotes(it, "code")).put("sharedEmotes", JSONArray())) }
                ?: jsonResponse(JSONObject().put("message", "user not found"), 404)
            else -> jsonResponse("{}", 404)
        }
    }

    private val gql = tlsServer("gql.twitch.tv") { request ->
        val login = JSONObject(request.body.readUtf8()).getJSONObject("variables").getString("login")
        jsonResponse(JSONObject().put("data", JSONObject().put("user", twitchUsers[login]?.let { JSONObject().put("id", it) } ?: JSONObject.NULL)))
    }

    private fun emotes(set: Map<String, String>, nameKey: String): JSONArray =
        JSONArray(set.map { (code, id) -> JSONObject().put("id", id).put(nameKey, code) })

    override fun close() {
        sevenTv.shutdown()
        bttv.shutdown()
        gql.shutdown()
    }
}
