/*
 * On disposal, commits the latest draft through the latest commit callback, but only if it differs
 * from the last pushed text.
 */
package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CssDraftCleanup(
    private val latestDraft: State<String>,
    private val latestPushed: State<String>,
    private val latestCommit: State<(String) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (latestDraft.value != latestPushed.value) latestCommit.value(latestDraft.value)
    }
}
