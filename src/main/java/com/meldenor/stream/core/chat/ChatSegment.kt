/*
 * A message body piece: plain text, optionally flagged as coming from an emote, or an emote with
 * id and name.
 */
package com.meldenor.stream.core.chat

sealed interface ChatSegment {
    data class Text(val text: String, val fromEmote: Boolean = false) : ChatSegment
    data class Emote(val id: String, val name: String) : ChatSegment
}
