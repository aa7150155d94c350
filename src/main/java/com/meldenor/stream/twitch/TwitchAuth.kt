package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.DeviceCodeResponse
import com.meldenor.stream.core.platform.TokenGrantResult
import com.meldenor.stream.core.platform.parseDeviceCodeResponse
import com.meldenor.stream.core.platform.shouldRefresh
import com.meldenor.stream.net.readBoundedLogged
import com.meldenor.stream.settings.AppSettingsStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Twitch sign-in via the Device Code grant: kick off, show a one-time code + verification
 * URL, poll until authorized, persist the tokens, and refresh them when they near expiry.
 */
@Singleton
class TwitchAuth @Inject constructor(private val store: AppSettingsStore) : TwitchAuthGate {

    /** Twitch auth state. */
    sealed interface State {
        data object Disconnected : State
        data class Pending(val userCode: String, val verificationUri: String) : State
        data object Connecting : State
        data object Connected : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The call timeout bounds the whole request, including reading the body.
     */
    internal val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connectJob: Job? = null

    // One refresh coroutine per refresh token, shared by concurrent callers.
    private val authMutex = Mutex()
    /**
     * Guarded by authMutex; cleared only by the caller that awaited this exact job.
     */
    private var refreshJob: RefreshAttempt? = null
    // Bumped by connect/cancel/disconnect/auth rejection: work started under an older epoch
    // can neither store device-flow tokens nor set the state.
    private val epoch = AtomicInteger(0)

    init {
        val myEpoch = epoch.get()
        scope.launch {
            authMutex.withLock {
                // Skips if connect/cancel/disconnect already ran or the state moved, so this
                // startup check never overrides them.
                if (myEpoch != epoch.get() || _state.value != State.Disconnected) return@withLock
                if (store.currentTwitchTokens() != null) _state.value = State.Connected
            }
        }
    }

    /** Start (or restart) the Device Code flow. Emits [State.Pending] with the code + URL to show. */
    fun connect() {
        // The epoch is bumped before cancelling, so writes from the old flow are rejected even
        // before its cancellation takes effect.
        val myEpoch = epoch.incrementAndGet()
        connectJob?.cancel()
        connectJob = scope.launch { runDeviceCodeFlow(myEpoch) }
    }

    /**
     * Abandon an in-flight Device Code flow. Cancels the polling coroutine and reverts
     * [state] — to [State.Connected] if tokens are still stored, [State.Disconnected] otherwise.
     */
    fun cancelConnect() {
        val myEpoch = epoch.incrementAndGet()
        connectJob?.cancel()
        connectJob = null
        scope.launch {
            authMutex.withLock {
                if (myEpoch != epoch.get()) return@withLock
                _state.value = if (store.currentTwitchTokens() != null) {
                    State.Connected
                } else {
                    State.Disconnected
                }
            }
        }
    }

    /** Drop the stored tokens and return to [State.Disconnected]. */
    fun disconnect() {
        val myEpoch = epoch.incrementAndGet()
        connectJob?.cancel()
        connectJob = null
        scope.launch {
            authMutex.withLock {
                // Tokens are cleared even if superseded; only the state write depends on the
                // epoch.
                store.clearTwitchTokens()
                if (myEpoch == epoch.get()) _state.value = State.Disconnected
            }
        }
    }

    private suspend fun runDeviceCodeFlow(myEpoch: Int) {
        setStateIfCurrent(myEpoch, State.Connecting)

        val dc = requestDeviceCode() ?: run {
            setStateIfCurrent(myEpoch, State.Error("Couldn't start Twitch sign-in. Check your connection."))
            return
        }
        setStateIfCurrent(myEpoch, State.Pending(dc.userCode, dc.verificationUri))

        var pollIntervalMs = dc.intervalSec * 1000L
        // The code stops being polled once its lifetime passes, e.g. expiresInSec 1800 gives a
        // 30-minute deadline.
        val deadline = System.currentTimeMillis() + dc.expiresInSec * 1000L
        while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadline) {
            delay(pollIntervalMs)
            when (val result = pollToken(dc.deviceCode)) {
                // Store tokens and set state under the mutex so a superseded flow can't
                // clobber the current one.
                is TokenGrantResult.Success -> {
                    authMutex.withLock {
                        // This returns from runDeviceCodeFlow, discarding tokens obtained by a
                        // superseded flow.
                        if (myEpoch != epoch.get()) return
                        store.setTwitchTokens(result.tokens)
                        _state.value = State.Connected
                    }
                    return
                }
                // AuthorizationPending is the default wait; SlowDown additionally backs off.
                TokenGrantResult.AuthorizationPending -> Unit
                // Each SlowDown adds 5 s, capped at 30 s: 5 s becomes 10 s, 15 s, and so on up to
                // 30 s.
                TokenGrantResult.SlowDown -> pollIntervalMs = (pollIntervalMs + 5_000L).coerceAtMost(MAX_POLL_INTERVAL_MS)
                is TokenGrantResult.Failure -> {
                    // Retryable failures keep polling at the current interval until the deadline.
                    if (result.retryable) continue
                    setStateIfCurrent(myEpoch, State.Error(result.message))
                    return
                }
            }
        }
        // A cancelled flow reports no timeout; cancelConnect or connect sets the state instead.
        if (currentCoroutineContext().isActive) {
            setStateIfCurrent(myEpoch, State.Error("Sign-in timed out — reconnect to try again."))
        }
    }

    private suspend fun setStateIfCurrent(myEpoch: Int, s: State) {
        authMutex.withLock { if (myEpoch == epoch.get()) _state.value = s }
    }

    internal suspend fun requestDeviceCode(): DeviceCodeResponse? = withContext(Dispatchers.IO) {
        try {
            val body = FormBody.Builder()
                .add("client_id", "YOUR_TWITCH_CLIENT_ID")
                .add("scopes", "")
                .build()
            val request = Request.Builder().url("$ID_BASE/device").post(body).build()
            http.newCall(request).execute().use { response ->
                val raw = response.body?.readBoundedLogged("Twitch") ?: return@use null
                parseDeviceCodeResponse(raw)
            }
        } catch (ce: CancellationException) {
            // Cancellation propagates; any other failure just means no device code.
            throw ce
        } catch (e: Exception) {
            null
        }
    }

    internal suspend fun pollToken(deviceCode: String): TokenGrantResult =
        withContext(Dispatchers.IO, TokenPollTask(deviceCode, this))

    /**
     * A valid access token when one can be obtained, else null. Refresh runs once per
     * token and is awaited outside [authMutex]; rotations are committed only while the
     * stored refresh token is still the one that was refreshed.
     */
    override suspend fun validAccessToken(): String? {
        // Each hop re-reads the store; after MAX_REFRESH_HOPS hops with no usable token the call
        // gives up with null.
        repeat(MAX_REFRESH_HOPS) {
            val (job, refreshToken) = authMutex.withLock {
                // With no tokens the state drops to Disconnected, except while a device flow is
                // showing a code or connecting.
                val tokens = store.currentTwitchTokens() ?: return null.also {
                    if (_state.value != State.Disconnected &&
                        _state.value !is State.Pending &&
                        _state.value != State.Connecting
                    ) {
                        _state.value = State.Disconnected
                    }
                }
                if (!shouldRefresh(tokens.expiryMs, System.currentTimeMillis())) {
                    return tokens.accessToken
                }
                val refreshToken = tokens.refreshToken
                // Reuse the in-flight refresh only when it is for this same refresh token; a
                // different token starts a new attempt and replaces refreshJob, so concurrent
                // callers share one network refresh per token.
                val active = refreshJob?.takeIf { it.refreshToken == refreshToken }?.job
                    ?: scope.async { refresh(refreshToken) }.also { refreshJob = RefreshAttempt(refreshToken, it) }
                active to refreshToken
            }

            // Awaited outside authMutex so connect, disconnect and other callers are not blocked
            // during the network refresh.
            val result = job.await()
            val outcome = authMutex.withLock {
                // Compared by identity so a newer attempt started meanwhile is not dropped.
                if (refreshJob?.job === job) refreshJob = null
                val stillCurrent = store.currentTwitchTokens()?.refreshToken == refreshToken
                when (result) {
                    // Commit only if nobody rotated the tokens meanwhile; either way re-read on the next hop.
                    is TokenGrantResult.Success -> {
                        if (stillCurrent) {
                            store.setTwitchTokens(result.tokens)
                            _state.value = State.Connected
                        }
                        // Returning Retry re-reads the store on the next hop and hands back
                        // whichever tokens are now stored, whether these or a concurrent rotation.
                        CommitOutcome.Retry
                    }
                    is TokenGrantResult.Failure -> when {
                        // A retryable failure keeps the stored tokens and yields no token for this
                        // call only.
                        result.retryable -> CommitOutcome.Done(null)
                        stillCurrent -> {
                            store.clearTwitchTokens()
                            _state.value = State.Disconnected
                            CommitOutcome.Done(null)
                        }
                        else -> CommitOutcome.Done(null)
                    }
                    else -> CommitOutcome.Done(null)
                }
            }
            when (outcome) {
                is CommitOutcome.Done -> return outcome.token
                CommitOutcome.Retry -> Unit
            }
        }
        return null
    }

    /** The chat WebSocket was auth-closed: drop the erroring tokens. */
    override fun onAuthRejected() {
        val myEpoch = epoch.incrementAndGet()
        scope.launch {
            authMutex.withLock {
                store.clearTwitchTokens()
                if (myEpoch == epoch.get()) _state.value = State.Disconnected
            }
        }
    }

    private suspend fun refresh(refreshToken: String): TokenGrantResult =
        withContext(Dispatchers.IO, TokenRefreshTask(refreshToken, this))

    private class RefreshAttempt(
        val refreshToken: String,
        val job: Deferred<TokenGrantResult>,
    )

    /**
     * Retry means re-read the store and try again; Done ends validAccessToken with its token.
     */
    private sealed interface CommitOutcome {
        data object Retry : CommitOutcome
        data class Done(val token: String?) : CommitOutcome
    }

    private companion object {
        const val ID_BASE = "https://id.twitch.tv/oauth2"
        const val MAX_POLL_INTERVAL_MS = 30_000L
        const val MAX_REFRESH_HOPS = 4
    }

}
