package com.meldenor.stream.core.websourcehost

/**
 * What the audio web source service's notification shows: the activity a tap opens, its small
 * icon, the channel's name and the text.
 */
data class AudioWebSourceNotificationConfig(
    val pendingIntentClass: Class<*>,
    val iconResId: Int,
    val channelName: String,
    val notificationText: String,
)
