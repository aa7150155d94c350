package com.meldenor.stream.twitch

/**
 * The narrow auth gate [TwitchHelix] needs: a valid access token (or `null`), and a report that the server rejected
 * the current token. [TwitchModule] binds [TwitchAuth] to it.
 */
interface TwitchAuthGate {
    /**
     * A null return means no token is available, and the caller then makes no request.
     */
    suspend fun validAccessToken(): String?

    fun onAuthRejected()
}
