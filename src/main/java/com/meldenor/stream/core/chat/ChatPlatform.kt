/*
 * Each chat source carries a short badge label and a badge color packed as an ARGB Long.
 */
package com.meldenor.stream.core.chat

enum class ChatPlatform(val badge: String, val badgeArgb: Long) {
    KICK(badge = "K", badgeArgb = 0xFF53FC18),
    TWITCH(badge = "T", badgeArgb = 0xFF9146FF),
    RUMBLE(badge = "R", badgeArgb = 0xFF85C742),
    YOUTUBE(badge = "YT", badgeArgb = 0xFFFF0000),
}
