package com.meldenor.stream.core.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * BTTV / 7TV emote parsing and decoration. The parse entry points never throw: any failure yields an empty list.
 *
 * Emote ids are namespaced with [BTTV_ID_PREFIX] and [SEVENTV_ID_PREFIX].
 */
const val BTTV_ID_PREFIX = "bttv:"
const val SEVENTV_ID_PREFIX = "7tv:"

/**
 * Words are maximal non-whitespace runs, so a code with punctuation attached ("Kappa,") does not
 * match "Kappa".
 */
private val THIRD_PARTY_WORD_REGEX = Regex("\\S+")

fun parseSevenTvGlobalEmotes(json: String): List<ThirdPartyEmote> = runCatching {
    parseSevenTvEmoteArray(JSONObject(json).optJSONArray("emotes"))
}.getOrElse { emptyList() }

fun parseSevenTvChannelEmotes(json: String): List<ThirdPartyEmote> = runCatching {
    val emoteSet = JSONObject(json).optJSONObject("emote_set")
    parseSevenTvEmoteArray(emoteSet?.optJSONArray("emotes"))
}.getOrElse { emptyList() }

private fun parseSevenTvEmoteArray(arr: JSONArray?): List<ThirdPartyEmote> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { idx ->
        val obj = arr.optJSONObject(idx) ?: return@mapNotNull null
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val name = obj.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // The prefix keeps 7TV ids apart from BTTV ids that use the same raw value.
        ThirdPartyEmote("$SEVENTV_ID_PREFIX$id", name)
    }
}

fun parseBttvGlobalEmotes(json: String): List<ThirdPartyEmote> = runCatching {
    parseBttvEmoteArray(JSONArray(json))
}.getOrElse { emptyList() }

fun parseBttvChannelEmotes(json: String): List<ThirdPartyEmote> = runCatching {
    val root = JSONObject(json)
    // Channel emotes come before shared ones, so a shared emote with the same code wins in
    // mergeThirdPartyEmotes.
    parseBttvEmoteArray(root.optJSONArray("channelEmotes")) +
        parseBttvEmoteArray(root.optJSONArray("sharedEmotes"))
}.getOrElse { emptyList() }

private fun parseBttvEmoteArray(arr: JSONArray?): List<ThirdPartyEmote> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { idx ->
        val obj = arr.optJSONObject(idx) ?: return@mapNotNull null
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val code = obj.optString("code").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        ThirdPartyEmote("$BTTV_ID_PREFIX$id", code)
    }
}

/**
 * Merges one or more parsed emote lists into a code-keyed map; later sets override earlier ones.
 */
fun mergeThirdPartyEmotes(vararg sets: List<ThirdPartyEmote>): Map<String, ThirdPartyEmote> {
    val out = LinkedHashMap<String, ThirdPartyEmote>()
    // Keyed by code: if two lists both define "LUL", the entry from the last list wins, so pass
    // global sets before channel sets.
    for (set in sets) for (emote in set) out[emote.name] = emote
    return out
}

/**
 * Replaces whitespace-separated words in [ChatSegment.Text] segments that match a known emote code with
 * [ChatSegment.Emote] segments, splitting the text around the replaced token and leaving everything else untouched.
 *
 * At most [maxEmotes] emote segments per message, counting the emote segments already present; codes over the cap
 * stay as text. Returns the same list instance when nothing matched.
 */
fun List<ChatSegment>.applyThirdPartyEmotes(
    emotes: Map<String, ThirdPartyEmote>,
    maxEmotes: Int = MAX_EMOTES_PER_LINE,
): List<ChatSegment> {
    if (emotes.isEmpty()) return this
    // Emotes already in the message count toward the cap, so decorating twice cannot exceed it.
    var emoteCount = count { it is ChatSegment.Emote }
    val out = ArrayList<ChatSegment>(size)
    var changed = false
    for (segment in this) {
        // Text marked fromEmote is skipped, so over-cap codes left as text are not matched again
        // on a later pass.
        if (segment !is ChatSegment.Text || segment.fromEmote) {
            out += segment
            continue
        }
        var cursor = 0
        var segChanged = false
        THIRD_PARTY_WORD_REGEX.findAll(segment.text).forEach { word ->
            val emote = emotes[word.value] ?: return@forEach
            // Example: "hi Kappa there" becomes Text("hi "), Emote(Kappa), Text(" there"); the
            // surrounding whitespace is kept as text.
            if (word.range.first > cursor) {
                out += ChatSegment.Text(segment.text.substring(cursor, word.range.first), segment.fromEmote)
            }
            if (emoteCount < maxEmotes) {
                out += ChatSegment.Emote(emote.id, emote.name.take(MAX_EMOTE_NAME))
                emoteCount++
            } else {
                // over the cap: keep the code as plain text
                out += ChatSegment.Text(word.value, fromEmote = true)
            }
            // range.last is inclusive, hence the +1.
            cursor = word.range.last + 1
            segChanged = true
        }
        if (segChanged) {
            changed = true
            if (cursor < segment.text.length) out += ChatSegment.Text(segment.text.substring(cursor), segment.fromEmote)
        } else {
            out += segment
        }
    }
    // Returning the same instance lets withThirdPartyEmotes detect "no match" by identity.
    return if (changed) out else this
}

/**
 * Decorates one message's segments/text with third-party emotes. Dividers and messages carrying an [ChatMessage.event]
 * are skipped. Only when a token matched is [ChatMessage.content] rewritten to the flattened replacement.
 */
fun ChatMessage.withThirdPartyEmotes(
    emotes: Map<String, ThirdPartyEmote>,
    maxEmotes: Int = MAX_EMOTES_PER_LINE,
): ChatMessage {
    if (emotes.isEmpty() || isDivider || event != null) return this
    val replaced = segments.applyThirdPartyEmotes(emotes, maxEmotes)
    return if (replaced === segments) {
        this
    } else {
        // Content is rebuilt from the new segments so it stays consistent with them.
        copy(content = flattenText(replaced), segments = replaced)
    }
}

/**
 * Decorates a message list with third-party emotes, reusing cached results keyed by `(platform, id)` while both the
 * emotes map instance and the message instance are unchanged. Messages sharing a key reuse the first occurrence's
 * result. Entries no longer in the list are dropped from the cache.
 *
 * @param emotes the emote map, compared by instance against the one the cache was built with.
 * @param cache the memo (see [ThirdPartyEmoteCache]).
 * @return the input list instance when [emotes] is empty, otherwise the decorated list.
 */
fun List<ChatMessage>.withThirdPartyEmotesCached(
    emotes: Map<String, ThirdPartyEmote>,
    cache: ThirdPartyEmoteCache,
): List<ChatMessage> {
    if (emotes.isEmpty()) return this
    if (cache.emotes !== emotes) {
        // a different map instance invalidates every cached decoration
        cache.emotes = emotes
        cache.byId.clear()
    }
    val fresh = HashMap<Pair<ChatPlatform, String>, Pair<ChatMessage, ChatMessage>>(size)
    val output = map { message ->
        val key = Pair(message.platform, message.id)
        fresh.getOrPut(key) {
            // A cached entry is reused only for the identical message instance; a new instance
            // with the same key is decorated again.
            cache.byId[key]?.takeIf { it.first === message }
                ?: Pair(message, message.withThirdPartyEmotes(emotes))
        }.second
    }
    // Replacing the cache with this pass's entries evicts messages no longer in the list, so the
    // cache never outgrows the list.
    cache.byId.clear()
    cache.byId.putAll(fresh)
    return output
}
