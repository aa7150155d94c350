package com.meldenor.stream.ui

internal class KickChatViewModelClosure3x1 :
    suspend (String, Boolean) -> Pair<String, Boolean> {
    override suspend fun invoke(slug: String, enabled: Boolean): Pair<String, Boolean> = Pair(slug, enabled)
}
