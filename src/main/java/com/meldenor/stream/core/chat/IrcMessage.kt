package com.meldenor.stream.core.chat

/** One parsed Twitch IRC line. */
data class IrcMessage(
    val tags: Map<String, String>,
    val nick: String?,
    val command: String,
    val channel: String?,
    val trailing: String?,
)
