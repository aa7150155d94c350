package com.meldenor.stream.core.chat

private const val DIVIDER_RETENTION_CAP = 20

/**
 * Trims [messages] keeping, per category (events, bot commands, bot chatter, user commands,
 * user chatter), the most recent [cap] messages, plus up to [DIVIDER_RETENTION_CAP] dividers.
 * Messages older than the last [cap] are only kept when their timestamp is not newer than the
 * oldest timestamp in that tail and, unless they are events, they come after the last divider.
 */
fun capChatRetention(messages: List<ChatMessage>, cap: Int): List<ChatMessage> {
    // A non-positive cap keeps nothing, dividers included.
    if (cap <= 0) return emptyList()
    // Short lists come back as the same instance, with no divider limit applied.
    if (messages.size <= cap) return messages
    val tailStart = messages.size - cap
    // Stays Long.MAX_VALUE when no tail message has a timestamp, so every timestamped older
    // message passes.
    var boundaryMs = Long.MAX_VALUE
    for (i in tailStart until messages.size) {
        val epochMs = messages[i].epochMs
        if (epochMs != null && epochMs < boundaryMs) boundaryMs = epochMs
    }
    val lastDivider = messages.indexOfLast { it.isDivider }
    // Sized for five categories of cap each; extra dividers just grow the list.
    val out = ArrayList<ChatMessage>(minOf(messages.size, cap * 5))
    var dividerKept = 0
    var events = 0
    var botCommands = 0
    var botChatter = 0
    var userChatter = 0
    var userCommands = 0
    // Walk newest to oldest so each category keeps its most recent messages.
    for (i in messages.indices.reversed()) {
        val m = messages[i]
        if (m.isDivider) {
            if (dividerKept < DIVIDER_RETENTION_CAP) {
                out.add(m)
                dividerKept++
            }
            continue
        }
        val isEvent = m.event != null
        // Events are never classed as bot or command messages.
        val isBot = !isEvent && isBotSender(m.sender, m.platform)
        val isCommand = !isEvent && isCommandMessage(m)
        val isBotCommand = isBot && isCommand
        val isBotChatter = isBot && !isCommand
        val isUserCommand = !isBot && isCommand
        val underCap = when {
            isEvent -> events < cap
            isBotCommand -> botCommands < cap
            isBotChatter -> botChatter < cap
            isUserCommand -> userCommands < cap
            else -> userChatter < cap
        }
        if (!underCap) continue
        if (i < tailStart) {
            val epochMs = m.epochMs
            // Older messages without a timestamp are always dropped.
            val inOrder = epochMs != null && epochMs <= boundaryMs
            // lastDivider is -1 when there is no divider, so any older message qualifies.
            val afterDivider = isEvent || i > lastDivider
            if (!inOrder || !afterDivider) continue
        }
        out.add(m)
        when {
            isEvent -> events++
            isBotCommand -> botCommands++
            isBotChatter -> botChatter++
            isUserCommand -> userCommands++
            else -> userChatter++
        }
    }
    // A reversed view of out, giving oldest-first order again.
    return out.asReversed()
}
