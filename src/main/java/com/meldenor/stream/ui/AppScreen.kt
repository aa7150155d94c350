package com.meldenor.stream.ui

/** Screens the app can show. */
internal enum class AppScreen { Preview, SettingsHome, StreamProfiles, Appearance, Chat, WebSources, AdaptiveBitrate, Display, Pip, ColorGrade, Backup, Updates }
