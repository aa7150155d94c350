/*
 * Exchanges a stored refresh token for a new grant at the Twitch token endpoint and returns
 * whatever parseTokenResponse makes of the reply. The call path matches the device-code poll; only
 * the form fields and the fallback result differ.
 */
package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.TokenGrantResult
import com.meldenor.stream.core.platform.parseTokenResponse
import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.CoroutineScope
import okhttp3.FormBody
import okhttp3.Request
import java.util.concurrent.CancellationException

/**
 * POST a `refresh_token` grant. Returns the parsed [TokenGrantResult]. A transport failure maps to a transient
 * [TokenGrantResult.Failure].
 */
internal class TokenRefreshTask(
    private val refreshToken: String,
    private val auth: TwitchAuth,
) : suspend (CoroutineScope) -> TokenGrantResult {
    override suspend fun invoke(scope: CoroutineScope): TokenGrantResult {
        return try {
            val body = FormBody.Builder()
                .add("client_id", "YOUR_TWITCH_CLIENT_ID")
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build()
            val request = Request.Builder().url("https://id.twitch.tv/oauth2/token").post(body).build()
            // The response is closed by use even if parsing throws; a non-success status code
            // still goes to the parser instead of being thrown here.
            auth.http.newCall(request).execute().use { response ->
                val text = response.body?.readBoundedLogged("Twitch").orEmpty()
                parseTokenResponse(response.isSuccessful, response.code, text, System.currentTimeMillis())
            }
        } catch (ce: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the catch-all below can turn
            // it into a failure result.
            throw ce
        } catch (e: Exception) {
            TokenGrantResult.Failure("Refresh failed", true)
        }
    }
}
