/*
 * Drives the YouTube, Kick and Rumble chat and status view models against local servers from
 * com.meldenor.stubs, with no real network. Each test seeds its server (videos, channels, chat
 * lines, viewer counts), writes the settings it needs through the shared AppSettingsStore, builds
 * the view model and switches on its resumed or active flags. It then polls the main looper until
 * messages, status or badge text match. Later steps change server state or a setting, move the
 * looper clock past poll delays and wait for the view model to react. Kick chat additionally
 * checks that pushed socket frames are parsed into segments with native and 7TV emotes.
 */
package com.meldenor.stream.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stubs.EmoteStandIn
import com.meldenor.stubs.KickStandIn
import com.meldenor.stubs.RumbleStandIn
import com.meldenor.stubs.YouTubeStandIn
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each view model runs against its platform's loopback stand-in (stubs/servers). Its coroutines run on
// Robolectric's main looper: `await` lets it run until a condition holds, `advance` moves its clock past
// the poll delays. One DataStore serves the test run, so each test sets every setting it relies on.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlatformChatViewModelsTest {
    /**
     * A single store shared by all tests; the view models are handed this same instance, so what
     * settings() writes is what they read.
     */
    private val store = AppSettingsStore(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Each pass idles the main looper first so coroutine work queued there runs before the
     * condition is checked. The 20 ms sleep lets the servers' own threads answer between passes.
     * The 20 000 ms limit is wall-clock time, not looper time.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task that falls due, so delays
     * posted to the main thread end without real waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Gives the flow a collector in viewModelScope that lasts until the model is cleared. The
     * badge tests call this before reading the badge's value.
     */
    private fun ViewModel.watch(flow: StateFlow<*>) = viewModelScope.launch { flow.collect {} }

    /**
     * Runs the suspending setters to completion before the test goes on, so a view model built
     * afterwards sees them.
     */
    private fun settings(block: suspend AppSettingsStore.() -> Unit) = runBlocking { store.block() }

    /**
     * Builds one Kick chat line with the fields the chat view model reads: id, content,
     * created_at, and a sender with username and identity color. The color is what line.colorHex
     * is checked against further down.
     */
    private fun kickLine(id: String, user: String, content: String, at: String) = JSONObject().put("id", id).put("content", content)
        .put("created_at", at).put("sender", JSONObject().put("username", user).put("identity", JSONObject().put("color", "#FF0000")))

    @Test
    fun youTubeChatShowsTheFedMessagesAndThenOnlyTheNextPage() = YouTubeStandIn().use { youTube ->
        youTube.keys += "key-1"
        // The second argument shows up as the viewer count in the badge test below: 1234 renders
        // as "Y 1,234".
        youTube.videos["dQw4w9WgXcQ"] = YouTubeStandIn.Video("chat-1", 10, "2024-05-01T10:00:00Z")
        youTube.say("chat-1", "m1", "Ann", "hello", "2024-05-01T10:00:01Z")
        settings { setYoutubeApiKey("key-1"); setYoutubeVideoUrl("https://youtu.be/dQw4w9WgXcQ"); setYoutubeChatEnabled(true) }
        val model = YouTubeChatViewModel(store)
        model.setResumed(true)
        model.setChatActive(true)
        // The history brings the fed line plus a "loaded from history" marker line, whose sender
        // is empty (see the sender list at the end of the test).
        await("the history") { model.messages.value.map { it.content } == listOf("hello", "loaded from history") }
        assertEquals(ChatStatus.Connected, model.chatStatus.value)
        youTube.say("chat-1", "m2", "Bob", "second", "2024-05-01T10:00:02Z")
        // Five seconds of looper time let the next poll run; a size of exactly 3 means m2 was
        // added and m1 was not fetched again.
        advance(5_000)
        await("the next page") { model.messages.value.size == 3 }
        assertEquals(listOf("Ann", "", "Bob"), model.messages.value.map { it.sender })
    }

    @Test
    fun aBadYouTubeKeyEndsInReconnectingAndAnEmptyChat() = YouTubeStandIn().use { youTube ->
        youTube.videos["dQw4w9WgXcQ"] = YouTubeStandIn.Video("chat-1", 10, "2024-05-01T10:00:00Z")
        // No key was added to youTube.keys, so "not-a-key" is refused. The video URL is given as a
        // bare id here rather than a youtu.be link.
        settings { setYoutubeApiKey("not-a-key"); setYoutubeVideoUrl("dQw4w9WgXcQ"); setYoutubeChatEnabled(true) }
        val model = YouTubeChatViewModel(store)
        model.setResumed(true)
        model.setChatActive(true)
        // Every check advances the looper 15 seconds, so the retry delays keep elapsing while the
        // test waits for Reconnecting(1).
        await("the third failed resolve") {
            advance(15_000)
            model.chatStatus.value == ChatStatus.Reconnecting(1)
        }
        assertTrue(model.messages.value.isEmpty())
    }

    @Test
    fun youTubeBadgeFollowsTheLiveStateAndTheUptimeSetting() = YouTubeStandIn().use { youTube ->
        youTube.keys += "key-1"
        youTube.videos["dQw4w9WgXcQ"] = YouTubeStandIn.Video("chat-1", 1234, "2024-05-01T10:00:00Z")
        // Viewer count on and uptime off, so the live badge shows only the count, with a thousands
        // separator.
        settings { setYoutubeApiKey("key-1"); setYoutubeVideoUrl("dQw4w9WgXcQ"); setYoutubeShowViewerCount(true); setYoutubeShowUptime(false) }
        val model = YouTubeStatusViewModel(store)
        model.watch(model.youtubeBadge)
        model.setResumed(true)
        await("the live badge") { model.youtubeBadge.value == "Y 1,234" }
        // Setting endedAt marks the video as finished; turning uptime on as well checks that the
        // offline badge shows dashes in both places.
        youTube.videos["dQw4w9WgXcQ"]!!.endedAt = "2024-05-01T11:00:00Z"
        settings { setYoutubeShowUptime(true) }
        // A minute of looper time lets the status poll run again and see the ended video.
        advance(60_000)
        await("the offline badge") { model.youtubeBadge.value == "Y - ⚪ --:--" }
    }

    @Test
    fun kickChatLoadsHistoryThenPusherFramesWithKickAndThirdPartyEmotes() = KickStandIn().use { kick ->
        EmoteStandIn().use { emotes ->
            kick.channels["streamer"] = KickStandIn.Channel("77", "5001").apply {
                recent += kickLine("h1", "Old", "from before", "2024-05-01T10:00:00+00:00")
            }
            // Pog is a 7TV global emote, and Wave is a channel emote keyed by platform and channel
            // id; both must turn into 7tv:-prefixed emote segments.
            emotes.sevenTvGlobal["Pog"] = "g1"
            emotes.sevenTvUsers["kick/77"] = mapOf("Wave" to "c1")
            settings { setKickSlug("streamer"); setChatThirdPartyEmotes(true) }
            val model = KickChatViewModel(store, ThirdPartyEmoteFetcher(OkHttpClient()))
            model.setActive(true)
            // Two messages at this point are the history line and the divider after it.
            await("the history") { model.status.value == ChatStatus.Connected && model.messages.value.size == 2 }
            // Waits for the model to subscribe to the channel topic before publishing, so the
            // frames below have a subscriber to reach.
            await("the channel subscription") { kick.subscribed("channel_77") }
            // The [emote:37:Kappa] token is Kick's own emote syntax and must become Emote("37",
            // "Kappa"); Pog and Wave are plain words matched against the 7TV sets.
            kick.publish("chatrooms.5001.v2", "App\\Events\\ChatMessageEvent", kickLine("m1", "Ann", "hi [emote:37:Kappa] Pog Wave", "2024-05-01T10:01:00+00:00"))
            kick.publish("channel_77", "App\\Events\\SubscriptionEvent", JSONObject().put("username", "Bo").put("months", 3))
            // Four messages are history, divider, chat line and subscription event; six segments
            // are the three text pieces and three emotes asserted below.
            await("the live lines with emotes") { model.messages.value.size == 4 && model.messages.value[2].segments.size == 6 }
            val (history, divider, line, sub) = model.messages.value
            assertEquals(listOf("Old", "from before"), listOf(history.sender, history.content))
            assertTrue(divider.isDivider)
            assertEquals("#FF0000", line.colorHex)
            assertEquals(
                listOf(ChatSegment.Text("hi "), ChatSegment.Emote("37", "Kappa"), ChatSegment.Text(" "), ChatSegment.Emote("7tv:g1", "Pog"),
                    ChatSegment.Text(" "), ChatSegment.Emote("7tv:c1", "Wave")),
                line.segments,
            )
            assertEquals(listOf("Bo subscribed for 3 months", ChatEventKind.SUBSCRIPTION), listOf(sub.content, sub.event))
        }
    }

    @Test
    fun anUnknownKickSlugIsNotFound() = KickStandIn().use {
        settings { setKickSlug("nobody-here") }
        val model = KickChatViewModel(store, ThirdPartyEmoteFetcher(OkHttpClient()))
        model.setActive(true)
        await("not found") { model.status.value == ChatStatus.NotFound }
    }

    @Test
    fun kickBadgeFollowsTheLiveStateAndTheUptimeSetting() = KickStandIn().use { kick ->
        val channel = KickStandIn.Channel("78", "5002").apply { viewers = 4321; startTime = "2024-05-01 10:00:00" }
        kick.channels["live-one"] = channel
        settings { setKickSlug("live-one"); setKickShowViewerCount(true); setKickShowUptime(false) }
        val model = KickChatViewModel(store, ThirdPartyEmoteFetcher(OkHttpClient()))
        model.watch(model.channelBadge)
        model.setResumed(true)
        await("the live badge") { model.channelBadge.value == "K 4,321" }
        channel.viewers = null
        settings { setKickShowUptime(true) }
        // A minute of looper time lets the status poll see the cleared viewer count.
        advance(60_000)
        await("the offline badge") { model.channelBadge.value == "K - ⚪ --:--" }
    }

    @Test
    fun rumbleShowsTheChatAndABadgeThatFollowsTheLiveState() = RumbleStandIn().use { rumble ->
        rumble.viewers = 250
        rumble.likes = 9
        rumble.dislikes = 1
        rumble.say("Ann", "hello rumble", "2024-05-01T10:00:05+00:00")
        // The model is pointed at this server's URL; viewer count and sentiment are shown, uptime
        // is not.
        settings { setRumbleApiUrl(rumble.url); setRumbleChatEnabled(true); setRumbleShowViewerCount(true); setRumbleShowUptime(false); setRumbleShowSentiment(true) }
        val model = RumbleStatusViewModel(store)
        model.watch(model.channelBadge)
        model.setResumed(true)
        model.setChatActive(true)
        await("the chat and live badge") {
            // The live badge joins the viewer count, likes and dislikes with " · "; chat gets the
            // fed line plus the history marker.
            model.channelBadge.value == "R 250 · 👍 9 👎 1" && model.messages.value.map { it.content } == listOf("hello rumble", "loaded from history")
        }
        assertEquals(ChatStatus.Connected, model.chatStatus.value)
        rumble.viewers = null
        // With viewers cleared, five seconds of looper time let the next status poll run; the
        // offline badge then shows a dash for every figure.
        advance(5_000)
        await("the offline badge") { model.channelBadge.value == "R - · 👍 - 👎 -" }
    }
}
