package com.meldenor.stream.core.chat

/** An emote id and the character range it occupies within a message's text. */
internal data class EmoteRange(val id: String, val start: Int, val endExclusive: Int)
