package com.meldenor.stream.whatsnew

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.BuildConfig
import com.meldenor.stream.core.changelog.ChangelogSection
import com.meldenor.stream.core.changelog.parseChangelogSections
import com.meldenor.stream.core.changelog.recentChangelog
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * "What's new": after an update, the changelog sections (the `CHANGELOG.md` asset) newer than
 * the version last seen, shown once unless the user opted out; on demand, this version's section.
 */
@HiltViewModel
class WhatsNewViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val store: AppSettingsStore,
) : ViewModel() {

    private val markdown = context.assets.open("CHANGELOG.md").bufferedReader().use { it.readText() }

    /** Changelog markdown to show, or null while the view is closed. */
    private val _changelog = MutableStateFlow<String?>(null)
    val changelog: StateFlow<String?> = _changelog.asStateFlow()

    val optOut: StateFlow<Boolean> = store.whatsNewOptOut.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        viewModelScope.launch {
            if (store.whatsNewOptOut.first()) return@launch
            val lastSeen = store.whatsNewLastSeenVersion.first()
            val newer = parseChangelogSections(markdown).takeWhile { versionCode(it) > lastSeen }.size
            if (newer > 0) _changelog.value = recentChangelog(markdown, newer)
        }
    }

    /** "What's new in this version" from the Updates screen. */
    fun show() {
        _changelog.value = recentChangelog(markdown, 1)
    }

    /** Closes the view; this build's changes count as seen. */
    fun dismiss() {
        _changelog.value = null
        viewModelScope.launch { store.setWhatsNewLastSeenVersion(BuildConfig.VERSION_CODE) }
    }

    fun setOptOut(optOut: Boolean) {
        viewModelScope.launch { store.setWhatsNewOptOut(optOut) }
    }
}

/** The version code a heading gives in parentheses, `## 0.1.350 (29754336)`; 0 when it gives none. */
private fun versionCode(section: ChangelogSection): Int =
    Regex("""\((\d+)\)""").find(section.heading)?.groupValues?.get(1)?.toIntOrNull() ?: 0
