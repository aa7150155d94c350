/*
 * Holds a channel's chatroom and channel identifiers together as strings.
 */
package com.meldenor.stream.settings

data class KickChannelIds(val chatroomId: String, val channelId: String)
