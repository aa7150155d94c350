package com.meldenor.stream.ui

import com.meldenor.stream.twitch.TwitchAuth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Projects [TwitchAuth.State] down to whether it is [TwitchAuth.State.Connected]. */
internal fun Flow<TwitchAuth.State>.connectedFlow(): Flow<Boolean> =
    map { it == TwitchAuth.State.Connected }
