package com.meldenor.stream.core.chat

import kotlin.text.CharCategory

/** Per-platform bound on remembered seen-keys so memory stays flat across long sessions. */
private const val TTS_SEEN_PER_PLATFORM_CAP = 720

private val WHITESPACE = Regex("\\s+")

/**
 * Build the utterance to speak for one message, or null if there is nothing to say.
 *  - skipEmotes: drop emote segments, keep plain text
 *  - announceSender: prefix "sender says: "
 * Dividers and system events yield null.
 */
fun ttsUtterance(
    msg: ChatMessage,
    skipEmotes: Boolean,
    announceSender: Boolean = false,
): String? {
    if (msg.isDivider || msg.event != null) return null
    val raw =
        if (skipEmotes) {
            msg.segments
                .filterIsInstance<ChatSegment.Text>()
                .filterNot { it.fromEmote }
                .joinToString("") { it.text }
        } else {
            msg.content
        }
    // Collapses newlines, tabs and the gaps left by dropped emotes into single spaces, e.g. "hi
    // \n\n there" becomes "hi there".
    val body = WHITESPACE.replace(raw, " ").trim()
    // An all-emote message with skipEmotes yields null instead of an empty utterance.
    if (body.isEmpty()) return null
    val sender = msg.sender.trim()
    return if (announceSender && sender.isNotEmpty()) "$sender says: $body" else body
}

// ---- Queue helpers ----

private fun seenKey(m: ChatMessage): String = "${m.platform}:${m.id}"

/** Platform prefix of a [seenKey]. */
private fun keyPlatform(key: String): String = key.substringBefore(':')

/**
 * Merges [currentKeys] into [seen] and bounds the result per platform. Entries keep insertion
 * order, so within a platform the oldest keys come first in iteration and are the ones dropped
 * once that platform exceeds [TTS_SEEN_PER_PLATFORM_CAP].
 */
private fun boundedSeen(
    seen: Set<String>,
    currentKeys: List<String>,
): Set<String> {
    // addAll leaves already-present keys in their old position, so only new keys are appended at
    // the end.
    val next = LinkedHashSet(seen)
    next.addAll(currentKeys)

    // Count keys per platform, then drop oldest-first only where a platform exceeds its cap.
    val counts = HashMap<String, Int>()
    next.forEach { counts.merge(keyPlatform(it), 1, Int::plus) }
    val toPrune = HashMap<String, Int>()
    counts.forEach { (platform, count) ->
        if (count > TTS_SEEN_PER_PLATFORM_CAP) toPrune[platform] = count - TTS_SEEN_PER_PLATFORM_CAP
    }
    if (toPrune.isEmpty()) return next

    val it = next.iterator()
    // Example: with a cap of 720, a platform holding 725 keys gets a quota of 5, so its first five
    // keys in iteration order are removed; the loop stops once every quota is used up.
    while (it.hasNext() && toPrune.isNotEmpty()) {
        val platform = keyPlatform(it.next())
        // Keys of platforms within their cap are passed over untouched.
        val remaining = toPrune[platform] ?: continue
        it.remove()
        if (remaining <= 1) toPrune.remove(platform) else toPrune[platform] = remaining - 1
    }
    return next
}

/**
 * Decide what a full chat snapshot should speak: messages whose key is not yet in [seen], in
 * snapshot order.
 *
 * System events are skipped, and a platform with a fresh divider in this snapshot speaks nothing
 * this time.
 *
 * Seeding: an unprimed call with a non-empty snapshot only records keys and queues nothing; the
 * returned plan is always primed. The seen-set is bounded per platform so memory stays flat.
 */
fun planChatTts(
    current: List<ChatMessage>,
    seen: Set<String>,
    primed: Boolean,
): ChatTtsPlan {
    // An empty snapshot keeps seen unchanged but still primes, so the next non-empty snapshot is
    // spoken in full rather than seeded.
    if (current.isEmpty()) return ChatTtsPlan(emptyList(), seen, true)
    val currentKeys = current.map(::seenKey)
    val next = boundedSeen(seen, currentKeys)
    // The first non-empty snapshot only records keys, so the existing backlog is never read aloud;
    // speaking starts with the next call.
    if (!primed) return ChatTtsPlan(emptyList(), next, true)
    // Compare against the incoming seen, not next: next already holds every current key, so
    // checking it would leave nothing fresh.
    val fresh = current.filterNot { seen.contains(seenKey(it)) }
    // A divider silences its platform only when it is new; that platform's other fresh messages
    // are skipped now and, being already in next, are never spoken later.
    val silentPlatforms = fresh.filter { it.isDivider }.map { it.platform }.toSet()
    val speakable = fresh.filter { !it.isDivider && it.event == null && it.platform !in silentPlatforms }
    return ChatTtsPlan(speakable, next, true)
}

/**
 * Known chat/moderation bots to suppress, per platform (lowercased, without any leading '@').
 * Lets the user hide the scripted moderation/command bots - `Botrix: spam links are not allowed!`
 * and similar - without hiding human mods. Each platform is its own list; a bot here is treated as
 * a bot only on that platform.
 */
private val KICK_BOTS =
    setOf(
        "botrix", "fossabot", "kickbot", "kicktools", "aerokick", "kicklet", "botisimo",
    )
private val TWITCH_BOTS =
    setOf(
        "nightbot", "streamelements", "streamlabs", "moobot", "fossabot", "wizebot",
        "soundalerts", "botisimo", "commanderroot", "pretzelrocks", "streamstickers",
        "streamlabssays",
    )
private val YOUTUBE_BOTS = setOf("nightbot", "streamelements", "streamlabs", "fossabot", "botisimo")
private val OTHER_BOTS = setOf("fossabot", "botisimo")

/**
 * Whether [sender] is a known bot for [platform]. Case-insensitive and tolerant of a leading
 * '@'. Other platforms use a generic cross-platform list. Empty senders are never bots.
 */
fun isBotSender(
    sender: String,
    platform: ChatPlatform,
): Boolean {
    val s = sender.trim()
    if (s.isEmpty()) return false
    // On Kick, any "@"-prefixed sender name is treated as a bot, listed or not.
    if (platform == ChatPlatform.KICK && s.startsWith("@")) return true
    val name = s.removePrefix("@").lowercase()
    return when (platform) {
        ChatPlatform.KICK -> name in KICK_BOTS
        ChatPlatform.TWITCH -> name in TWITCH_BOTS
        ChatPlatform.YOUTUBE -> name in YOUTUBE_BOTS
        else -> name in OTHER_BOTS
    }
}

/**
 * Drop messages from known bots when [hide] is true; pass through unchanged when false.
 * Dividers and system events are always kept so hiding bots never collapses the chat timeline.
 */
fun filterHiddenBots(
    messages: List<ChatMessage>,
    hide: Boolean,
): List<ChatMessage> {
    if (!hide) return messages
    return messages.filterNot {
        !it.isDivider && it.event == null && isBotSender(it.sender, it.platform)
    }
}

/**
 * Drop emote-only messages - a post whose body is just emotes with no readable text - when [hide]
 * is true; pass through unchanged when false. Dividers and system events are always kept.
 * "Emote-only" means the joined non-emote text is only whitespace or invisible format characters.
 * A message with any real words is kept.
 */
fun filterEmoteOnly(
    messages: List<ChatMessage>,
    hide: Boolean,
): List<ChatMessage> {
    if (!hide) return messages
    return messages.filterNot { !it.isDivider && it.event == null && isEmoteOnlyBody(it) }
}

/** True when [m]'s readable text is all whitespace/invisible-format chars, leaving only its emotes. */
private fun isEmoteOnlyBody(m: ChatMessage): Boolean {
    val body = m.segments.filterIsInstance<ChatSegment.Text>().filterNot { it.fromEmote }.joinToString("") { it.text }
    // all() is true on an empty string, so a message with no plain text segments at all counts as
    // emote-only.
    return body.all { it.isWhitespace() || it.category == CharCategory.FORMAT }
}

/**
 * True when [m] is a chat bot *invocation* - its message starts with `!`, the command prefix -
 * e.g. `!spin`, `!connections`. This keys on content, not [isBotSender]. Leading whitespace is
 * ignored; dividers and system events are never commands.
 */
fun isCommandMessage(m: ChatMessage): Boolean = !m.isDivider && m.event == null && m.content.trimStart().startsWith("!")

/**
 * Drop chat-bot command invocations when [hide] is true; pass through unchanged when false.
 * Dividers and system events are always kept.
 */
fun filterCommands(
    messages: List<ChatMessage>,
    hide: Boolean,
): List<ChatMessage> {
    if (!hide) return messages
    return messages.filterNot { isCommandMessage(it) }
}
