/*
 * Sends a single device-code grant request to the Twitch token endpoint and turns the reply into a
 * TokenGrantResult. The form is posted synchronously through the OkHttp client held by auth, and
 * the bounded body text goes with the status code to parseTokenResponse.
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
 * One device-code poll: a form-encoded POST with `scopes` sent empty. Any transport failure counts as "still pending".
 */
internal class TokenPollTask(
    private val deviceCode: String,
    private val auth: TwitchAuth,
) : suspend (CoroutineScope) -> TokenGrantResult {
    override suspend fun invoke(scope: CoroutineScope): TokenGrantResult {
        return try {
            val body = FormBody.Builder()
                .add("client_id", "YOUR_TWITCH_CLIENT_ID")
                .add("scopes", "")
                .add("device_code", deviceCode)
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                .build()
            val request = Request.Builder().url("https://id.twitch.tv/oauth2/token").post(body).build()
            // use closes the response on every path, including when reading or parsing throws; a
            // missing body is read as empty text.
            auth.http.newCall(request).execute().use { response ->
                val text = response.body?.readBoundedLogged("Twitch").orEmpty()
                parseTokenResponse(response.isSuccessful, response.code, text, System.currentTimeMillis())
            }
        } catch (ce: CancellationException) {
            // Rethrown ahead of the generic catch, which would otherwise turn a cancelled poll
            // into a pending result.
            throw ce
        } catch (e: Exception) {
            TokenGrantResult.AuthorizationPending
        }
    }
}
