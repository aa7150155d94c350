/*
 * Drives each settings screen through Compose test actions and checks what it saved by reading a
 * new AppSettingsStore or StreamSettingsStore once the screen is left. Every test seeds the shared
 * store, builds its view models through kept so they are cleared afterwards, shows the screen with
 * open, acts on it, and then calls leave. leave presses Back or Save and polls the read until it
 * equals the expected value. Each poll goes through await, which idles the Robolectric main looper
 * on every try so that store edits and view-model work get to run. The profile tests give
 * StreamSettingsViewModel a reflective StreamController, and the Twitch test signs in against
 * TwitchStandIn.
 */
package com.meldenor.stream.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.BorderStyle
import com.meldenor.stream.settings.ChatTextSize
import com.meldenor.stream.settings.LutSelection
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import com.meldenor.stream.twitch.TwitchModule
import com.meldenor.stubs.TwitchStandIn
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// One DataStore serves the whole run, so each test sets what it reads back. A fresh store reads
// it back after the screen is left, as the app reads it when started again.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by every test and by the view models built here, so each test writes every value it
     * later checks and no earlier test's value decides the result.
     */
    private val store = AppSettingsStore(context)
    /**
     * Holds each view model built by kept so that clearViewModels can clear them all, which
     * cancels their viewModelScope work.
     */
    private val viewModels = ViewModelStore()

    /**
     * The key is the count of keys already held, so successive view models get "0", "1" and so on,
     * and none replaces an earlier one. A put under a used key would clear the view model it
     * displaces.
     */
    private fun <T : ViewModel> kept(viewModel: T): T = viewModel.also { viewModels.put("${viewModels.keys().size}", it) }

    // Stops the view models' work so that none of it reaches into the next test.
    @After
    fun clearViewModels() {
        viewModels.clear()
        // Runs whatever the main looper still has queued, such as work posted while cancelling,
        // before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // DataStore runs an edit's transform in the caller's context (the view model's, the main
    // thread), so the main looper is run while waiting.
    private fun await(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Fetching nodes instead of asserting lets a poll return false while the text is absent rather
     * than fail. It is true for one or more matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Shows a screen until its Back is pressed, as AppRoot does.
    private fun open(screen: @Composable (onBack: () -> Unit) -> Unit) = compose.setContent {
        // Remembered across recomposition. The screen's Back callback sets it false, which takes
        // the screen out of composition the way navigating back does.
        var shown by remember { mutableStateOf(true) }
        if (shown) screen { shown = false }
    }

    /**
     * Waits for the button to exist, presses it, then polls read until it equals expected, failing
     * after await's 20-second limit. Each poll reads the store again, so a save that lands later
     * still passes.
     */
    private fun <T> leave(expected: T, by: String = "Back", read: suspend () -> T) {
        await { shows(by) }
        // Scrolling first brings the button on screen in long screens so the click lands on it.
        compose.onNodeWithText(by).performScrollTo().performClick()
        await { runBlocking { read() } == expected }
    }

    // The switch in the row of [label]: the one level with it.
    private fun switchOf(label: String): SemanticsNodeInteraction {
        // Scrolls the label into view and takes its bounds, so the switch can be matched by
        // position within row.top to row.bottom.
        val row = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        // Matches the one toggleable whose vertical centre falls between the label's top and
        // bottom. onNode fails if none or more than one sit at that height, and the matcher's
        // description (the label) appears in failure messages.
        return compose.onNode(isToggleable() and SemanticsMatcher(label) { it.boundsInRoot.center.y in row.top..row.bottom })
    }

    /**
     * Builds the five chat view models the screen takes, all on the shared store and sharing one
     * emote fetcher. A caller passes its own auth when it needs to watch that auth's state.
     */
    private fun chatScreen(auth: TwitchAuth = TwitchAuth(store)) {
        val emotes = ThirdPartyEmoteModule.provideThirdPartyEmoteFetcher()
        val kick = kept(KickChatViewModel(store, emotes))
        // The Helix client gets the same auth instance as the view model, so a sign-in made
        // through the screen is the one Helix calls use.
        val twitch = kept(TwitchChatViewModel(store, auth, TwitchHelix(auth, TwitchModule.provideTwitchHttpClient()), emotes))
        val rumble = kept(RumbleStatusViewModel(store))
        val youTubeChat = kept(YouTubeChatViewModel(store))
        val youTubeStatus = kept(YouTubeStatusViewModel(store))
        open { ChatSettingsScreen(it, kick, twitch, rumble, youTubeChat, youTubeStatus) }
    }

    @Test
    fun appearanceSetsTheTheme() {
        // Seeded to LIGHT so that choosing Dark is a change the read-back can tell apart.
        runBlocking { store.setThemeMode(ThemeMode.LIGHT) }
        val viewModel = kept(ThemeViewModel(store))
        open { AppearanceSettingsScreen(it, viewModel) }
        compose.onNodeWithText("Dark").performClick()
        // Read through a new store, as a restarted app would read it.
        leave(ThemeMode.DARK) { AppSettingsStore(context).themeModeBlocking() }
    }

    @Test
    fun adaptiveBitrateSwitchesOffAndSavesItsBoundsOnLeaving() {
        // Seeds the switch on with a minimum of 800 and a maximum of 0, so each field edited below
        // differs from what is saved.
        runBlocking { store.setAdaptiveBitrateEnabled(true); store.setAdaptiveBounds(800, 0) }
        val viewModel = kept(AdaptiveBitrateViewModel(store, StreamSettingsStore(context)))
        open { AdaptiveBitrateSettingsScreen(it, viewModel) }
        // Waits until the view model holds the seeded enabled = true, so the click below turns a
        // loaded true off.
        await { viewModel.enabled.value }
        // The screen's only toggleable node. onNode fails if it finds more than one.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Minimum (kbps)").performTextReplacement("1500")
        compose.onNodeWithText("Maximum (kbps, blank for the profile's)").performTextReplacement("6000")
        // Expects the switch off and the bounds 1500 and 6000 as typed, read only after Back has
        // left the screen.
        leave(Triple(false, 1500, 6000)) {
            AppSettingsStore(context).run {
                Triple(adaptiveBitrateEnabled.first(), adaptiveMinKbps.first(), adaptiveMaxKbps.first())
            }
        }
    }

    @Test
    fun colorGradeSetsThePresetAndItsIntensity() {
        // Seeds no preset at full intensity so that both Warm and 0.5 differ from the stored
        // value.
        runBlocking { store.setLutPreset(LutPreset.NONE); store.setLutIntensity(1f) }
        val viewModel = kept(ColorGradeViewModel(store))
        open { ColorGradeSettingsScreen(it, viewModel) }
        compose.onNodeWithText("Warm").performClick()
        // Looks up the slider only once Intensity shows after Warm is picked.
        await { shows("Intensity") }
        // Finds the one node that accepts SetProgress and sets it to 0.5 directly, without a drag
        // gesture.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        leave(LutSelection(LutPreset.WARM, 0.5f)) { AppSettingsStore(context).lutSelection.first() }
    }

    @Test
    fun pipBorderTakesAPickedColour() {
        // A default BorderStyle is seeded so the picked colour is a change to colorA.
        runBlocking { store.setBorderStyle(BorderStyle()) }
        val viewModel = kept(PipSettingsViewModel(store))
        open { PipSettingsScreen(it, viewModel) }
        compose.onNodeWithContentDescription("Color: Red").performScrollTo().performClick()
        // The expected colorA is the Int form of the ARGB constant for the swatch described as
        // Red. toInt keeps its bits, so the Int is negative because the top bit is set.
        leave(0xFFFF3B30.toInt()) { AppSettingsStore(context).borderStyle.first().colorA }
    }

    @Test
    fun displaySavesThePrivacyMessageOnLeaving() {
        runBlocking { store.setPrivacyText("Be right back") }
        val viewModel = kept(DisplaySettingsViewModel(store))
        open { DisplaySettingsScreen(it, viewModel) }
        // Waits for the seeded message to appear before replacing it, so the replacement acts on
        // the loaded field.
        await { shows("Be right back") }
        compose.onNodeWithText("Message to stream").performTextReplacement("Back in five")
        leave("Back in five") { AppSettingsStore(context).privacyText.first() }
    }

    private fun profilesViewModel(): StreamSettingsViewModel {
        // A java.lang.reflect.Proxy implements StreamController by answering every call with a new
        // MutableStateFlow(null). Flows the view model takes from the controller therefore start
        // at null, with no stream behind them.
        val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StreamController::class.java)) { _, _, _ ->
            MutableStateFlow(null)
        } as StreamController
        return kept(StreamSettingsViewModel(StreamSettingsStore(context), controller))
    }

    private fun editNewProfile() {
        val viewModel = profilesViewModel()
        open { StreamProfilesScreen(it, viewModel) }
        // Adds a profile, waits for its name New profile, and opens the last Edit, which these
        // tests treat as the new profile's.
        compose.onNodeWithText("Add profile").performClick()
        await { shows("New profile") }
        compose.onAllNodesWithText("Edit").onLast().performClick()
    }

    @Test
    fun aNewProfileWithAnSrtUrlIsSavedSaneAndSelected() {
        editNewProfile()
        compose.onNodeWithText("SRT").performClick()
        compose.onNodeWithText("Server URL").performTextReplacement("srt://ingest.example:9000")
        // Width 1921 is typed, but 1920 is the width expected back, so the saved value must differ
        // from the raw input.
        compose.onNodeWithText("Width").performTextReplacement("1921")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Expects the new profile to be the active one, with SRT, the URL as typed and width 1920.
        leave(Triple(StreamProtocol.SRT, "srt://ingest.example:9000", 1920)) {
            StreamSettingsStore(context).activeSettings.first().run { Triple(protocol, url, width) }
        }
    }

    @Test
    fun theEditorRefusesWhatStreamSettingsRefuses() {
        editNewProfile()
        // A new profile has no URL, so Save starts disabled and the hint below is shown.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Enter the server URL to save.").assertExists()
        compose.onNodeWithText("SRT").performClick()
        compose.onNodeWithText("Server URL").performTextReplacement("srt://ingest.example:9000")
        compose.onNodeWithText("Save").assertIsEnabled()
        // "short" has 5 characters, under the 10–79 range, so Save disables and the warning
        // appears.
        compose.onNodeWithText("Passphrase (10–79 characters, or blank)").performTextReplacement("short")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("⚠ passphrase must be 10–79 characters (or blank for no encryption)").assertExists()
        // "two words!" has 10 characters, inside the range, yet Save stays disabled, so the editor
        // refuses it on some ground other than length.
        compose.onNodeWithText("Passphrase (10–79 characters, or blank)").performTextReplacement("two words!")
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test
    fun profilesAreSelectedAndDeletedButNeverTheLast() {
        val settings = StreamSettingsStore(context)
        // Imports profiles a (Alpha) and b (Beta) and selects a.
        runBlocking { settings.importProfilesJson("""[{"id":"a","name":"Alpha"},{"id":"b","name":"Beta"}]""", "a") }
        val viewModel = profilesViewModel()
        open { StreamProfilesScreen(it, viewModel) }
        await { shows("Beta") }
        // Selects Beta, then presses the first Delete, which belongs to Alpha's row.
        compose.onNodeWithText("Beta").performClick()
        compose.onAllNodesWithText("Delete").onFirst().performClick()
        // Waits for Alpha's row to go before checking the one Delete left.
        await { !shows("Alpha") }
        // With one profile left, its Delete is disabled. onNodeWithText also fails if more than
        // one Delete remains.
        compose.onNodeWithText("Delete").assertIsNotEnabled()
        leave(listOf("b") to "b") {
            StreamSettingsStore(context).run { profiles.first().map { it.id } to selectedProfileId.first() }
        }
    }

    @Test
    fun chatSavesTheChannelsAndTogglesEachPlatformsSettings() {
        runBlocking {
            // Every field and switch is seeded blank, MEDIUM or off, so each change below shows in
            // the read-back.
            store.setKickSlug(""); store.setTwitchChannel(""); store.setRumbleApiUrl("")
            store.setYoutubeApiKey(""); store.setYoutubeVideoUrl(""); store.setChatTextSize(ChatTextSize.MEDIUM)
            store.setChatHideBots(false); store.setRumbleChatEnabled(false); store.setYoutubeChatEnabled(false)
        }
        chatScreen()
        compose.onNodeWithText("Large").performClick()
        // switchOf picks each switch by its row, since this screen has several toggleables.
        switchOf("Hide bots").performClick()
        switchOf("Rumble chat").performClick()
        switchOf("YouTube chat").performClick()
        // MeldeNor is expected back as meldenor, and the Twitch name is expected without its
        // surrounding spaces.
        compose.onNodeWithText("Kick channel slug").performTextReplacement("MeldeNor")
        compose.onNodeWithText("Twitch channel name").performTextReplacement(" meldenor_tv ")
        compose.onNodeWithText("Rumble API URL").performTextReplacement("https://rumble.example/api?key=k")
        compose.onNodeWithText("YouTube API key").performTextReplacement("AIza-key")
        compose.onNodeWithText("Live video URL").performTextReplacement("https://youtu.be/abc")
        val expected = listOf(
            "meldenor", "meldenor_tv", "https://rumble.example/api?key=k", "AIza-key", "https://youtu.be/abc",
            ChatTextSize.LARGE, true, true, true,
        )
        // This screen is left by its Save button rather than Back. The lists are compared element
        // by element with equals, across mixed types.
        leave(expected, by = "Save") {
            AppSettingsStore(context).run {
                listOf(
                    kickSlug.first(), twitchChannel.first(), rumbleApiUrl.first(), youtubeApiKey.first(), youtubeVideoUrl.first(),
                    chatTextSize.first(), chatHideBots.first(), rumbleChatEnabled.first(), youtubeChatEnabled.first(),
                )
            }
        }
    }

    @Test
    fun twitchSignsInByDeviceCodeAndOut() {
        // use closes the TwitchStandIn when the block ends, even if an assertion fails.
        TwitchStandIn().start().use { twitch ->
            runBlocking { store.clearTwitchTokens() }
            val auth = TwitchAuth(store)
            // Passes its own auth so the pending user code can be read from auth.state.
            chatScreen(auth)
            compose.onNodeWithText("Connect Twitch").performScrollTo().performClick()
            await { shows("Open twitch.tv/activate") }
            compose.onNodeWithText("Open twitch.tv/activate").performClick()
            // Robolectric records the started activity, and its data must be the activation page.
            assertEquals("https://www.twitch.tv/activate", shadowOf(context).nextStartedActivity.dataString)
            // The cast fails unless auth is Pending. Approving its user code on the server lets
            // the device-code sign-in complete.
            twitch.approve((auth.state.value as TwitchAuth.State.Pending).userCode)
            await { shows("Disconnect Twitch") }
            compose.onNodeWithText("Disconnect Twitch").performScrollTo().performClick()
            // Counts as signed out only when the button is back and the store holds no tokens.
            await { shows("Connect Twitch") && runBlocking { store.currentTwitchTokens() } == null }
        }
    }
}
