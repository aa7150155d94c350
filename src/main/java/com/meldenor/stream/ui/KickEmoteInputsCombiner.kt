/*
 * Pairs the slug with the emote-enabled flag so both travel as one value.
 */
package com.meldenor.stream.ui

internal class KickEmoteInputsCombiner :
    suspend (String, Boolean) -> Pair<String, Boolean> {
    override suspend fun invoke(slug: String, enabled: Boolean): Pair<String, Boolean> = Pair(slug, enabled)
}
