package com.meldenor.stream.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.mergeChatMessages
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import com.meldenor.stream.twitch.TwitchModule
import com.meldenor.stubs.TwitchStandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Twitch chat, sign-in and status badge through the view model as the app builds it, against the
// Twitch stand-in (stubs/servers) that the run's hosts file puts behind Twitch's host names.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TwitchChatViewModelTest {
    private val store = AppSettingsStore(ApplicationProvider.getApplicationContext())
    private val auth = TwitchAuth(store)
    private val standIn = TwitchStandIn()
    private val viewModels = ViewModelStore()

    @Before
    fun setUp() {
        standIn.start()
        runBlocking {
            store.clearTwitchTokens()
            store.setChatThirdPartyEmotes(false)
            store.setTwitchChannel("")
        }
    }

    @After
    fun tearDown() {
        viewModels.clear()
        shadowOf(Looper.getMainLooper()).idle()
        standIn.close()
    }

    private fun newViewModel(): TwitchChatViewModel = ViewModelProvider(
        viewModels,
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TwitchChatViewModel_Factory.newInstance(
                store,
                auth,
                TwitchHelix(auth, TwitchModule.provideTwitchHttpClient()),
                ThirdPartyEmoteModule.provideThirdPartyEmoteFetcher(),
            ) as T
        },
    )[TwitchChatViewModel::class.java]

    /** Runs the main looper (and its clock) until [probe] gives a value. */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            probe()?.let { return it }
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun joined(vm: TwitchChatViewModel, channel: String) {
        vm.setChannel(channel)
        vm.setActive(true)
        await("join") { vm.status.value.takeIf { it == ChatStatus.Connected } }
    }

    private fun signIn(vm: TwitchChatViewModel) {
        vm.connect()
        standIn.approve(await("device code") { vm.authState.value as? TwitchAuth.State.Pending }.userCode)
        await("sign-in") { vm.authState.value as? TwitchAuth.State.Connected }
    }

    private fun privmsg(id: String, nick: String, text: String, tags: String = "") =
        "@${tags}display-name=$nick;id=$id;tmi-sent-ts=1700000000000 :${nick.lowercase()}!x@x.tmi.twitch.tv PRIVMSG #meldenor :$text"

    @Test
    fun chatShowsTheChannelsMessagesWithSenderColourAndOneLinePerGift() {
        runBlocking {
            store.setChatHideBots(true)
            store.setChatHideCommands(true)
        }
        val vm = newViewModel()
        joined(vm, " MeldeNor ")
        standIn.send(privmsg("m1", "Alice", "hello stream", "color=#1E90FF;"))
        standIn.send(privmsg("m2", "Nightbot", "Follow the socials"))
        standIn.send(privmsg("m3", "Bob", "!discord"))
        val gift = "msg-param-origin-id=o1;display-name=Cara;tmi-sent-ts=1700000000000"
        standIn.send("@msg-id=submysterygift;id=e1;system-msg=Cara\\sis\\sgifting\\s2\\sSubs;$gift :tmi.twitch.tv USERNOTICE #meldenor")
        standIn.send("@msg-id=subgift;id=e2;system-msg=Cara\\sgifted\\sa\\sSub\\sto\\sDan!;$gift :tmi.twitch.tv USERNOTICE #meldenor")
        standIn.send(privmsg("m4", "Alice", "bye"))

        val messages = await("messages") { vm.messages.value.takeIf { it.any { m -> m.id == "m4" } } }
        assertEquals(
            listOf("Alice: hello stream", "Nightbot: Follow the socials", "Bob: !discord", "Cara: Cara is gifting 2 Subs", "Alice: bye"),
            messages.map { "${it.sender}: ${it.content}" },
        )
        assertEquals("#1E90FF", messages[0].colorHex)
        assertEquals(listOf(ChatEventKind.GIFT), messages.mapNotNull { it.event })
        // The settings' bot and command filters apply where the chats are merged for display.
        val shown = runBlocking {
            mergeChatMessages(emptyList(), messages, emptyList(), hideBots = store.chatHideBots.first(), hideCommands = store.chatHideCommands.first())
        }
        assertEquals(listOf("m1", "e1", "m4"), shown.map { it.id })
    }

    @Test
    fun chatReconnectsAfterTheSocketDrops() {
        val vm = newViewModel()
        joined(vm, "meldenor")
        standIn.dropChat()
        await("reconnecting") { vm.status.value as? ChatStatus.Reconnecting }
        await("rejoin") { vm.status.value.takeIf { it == ChatStatus.Connected } }
        standIn.send(privmsg("m5", "Alice", "still here"))
        await("message after reconnect") { vm.messages.value.singleOrNull { it.content == "still here" } }
    }

    @Test
    fun signInStoresTokensRefreshesThemWhenDueAndDisconnectClearsThem() {
        // A one-minute token is inside the refresh lead at once.
        standIn.tokenLifetimeSec = 60
        val vm = newViewModel()
        signIn(vm)
        val first = runBlocking { store.currentTwitchTokens() }!!
        standIn.tokenLifetimeSec = 3600
        val refreshed = runBlocking { auth.validAccessToken() }
        assertNotEquals(first.accessToken, refreshed)
        assertEquals(refreshed, runBlocking { store.currentTwitchTokens() }?.accessToken)
        assertEquals(refreshed, runBlocking { auth.validAccessToken() })

        vm.disconnect()
        await("signed out") { vm.authState.value as? TwitchAuth.State.Disconnected }
        assertNull(runBlocking { store.currentTwitchTokens() })
    }

    @Test
    fun tokensTwitchRejectsAreDropped() = runBlocking {
        // A refresh token the server refuses signs out.
        store.setTwitchTokens(TwitchTokens("access-x", "refresh-x", 0L))
        assertNull(auth.validAccessToken())
        assertNull(store.currentTwitchTokens())
        // So does a Helix 401 on a token that isn't due yet.
        store.setTwitchTokens(TwitchTokens("access-y", "refresh-y", System.currentTimeMillis() + 3_600_000L))
        assertNull(TwitchHelix(auth, TwitchModule.provideTwitchHttpClient()).getStream("meldenor"))
        assertNull(withTimeout(10_000) { store.twitchTokens.first { it == null } })
    }

    @Test
    fun badgeShowsViewersAndUptimeWhileLive() {
        runBlocking {
            store.setTwitchShowViewerCount(true)
            store.setTwitchShowUptime(true)
        }
        standIn.setLive("meldenor", 1234, Instant.now().minusSeconds(7_200))
        val vm = newViewModel()
        vm.viewModelScope.launch { vm.twitchBadge.collect {} }
        vm.setChannel("meldenor")
        vm.setResumed(true)
        signIn(vm)
        await("badge") { vm.twitchBadge.value?.takeIf { it.startsWith("T 1,234 🔴 2:00:") } }
    }
}
