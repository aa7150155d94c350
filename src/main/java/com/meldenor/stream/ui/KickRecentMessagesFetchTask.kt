/*
 * Builds a GET for the chatroom id, runs it blocking on the view model's REST client and maps each
 * array entry through the view model's parser; the scope argument goes unused.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

/** Fetches the chatroom's recent messages (`data.messages`, oldest first); empty on any failure. */
internal class KickRecentMessagesFetchTask(
    private val chatroomId: String,
    private val model: KickChatViewModel,
) : suspend (CoroutineScope) -> List<ChatMessage> {
    override suspend fun invoke(scope: CoroutineScope): List<ChatMessage> = runCatching {
        val request = Request.Builder()
            .url("https://kick.com/api/v2/channels/$chatroomId/messages")
            .header("User-Agent", KickChatViewModel.BROWSER_UA)
            .header("Accept", "application/json")
            .build()
        model.restClient.newCall(request).execute().use { resp ->
            val body = resp.body?.takeIf { resp.isSuccessful }?.readBoundedLogged("Kick") ?: return@runCatching emptyList()
            // A missing data object or messages array also yields an empty list.
            val messages = JSONObject(body).optJSONObject("data")?.optJSONArray("messages") ?: return@runCatching emptyList()
            (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.let(model::parseMessage) }
        }
    }.getOrDefault(emptyList())
}
