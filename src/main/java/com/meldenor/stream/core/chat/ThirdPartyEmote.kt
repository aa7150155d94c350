package com.meldenor.stream.core.chat

/** A BTTV / 7TV emote: its namespaced [id] (see [BTTV_ID_PREFIX], [SEVENTV_ID_PREFIX]) and the code [name] typed in chat. */
data class ThirdPartyEmote(val id: String, val name: String)
