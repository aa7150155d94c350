/*
 * Picks the colour scheme from the saved theme mode and shows one screen at a time, chosen by a
 * single saveable screen value that every navigation callback writes. The settings menu is drawn
 * from the settingsEntries list and hands the tapped entry straight back as the next screen, while
 * settings screens return through one shared callback to the menu. On top of whichever screen is
 * showing, the update prompt runs against UpdateViewModel through a lifecycle observer, and the
 * What's new dialog reads the same WhatsNewViewModel that the Updates screen triggers.
 */
package com.meldenor.stream.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.update.UpdateViewModel
import com.meldenor.stream.whatsnew.WhatsNewDialog
import com.meldenor.stream.whatsnew.WhatsNewViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The settings entries of [AppScreen.SettingsHome], in menu order. */
private val settingsEntries = listOf(
    AppScreen.StreamProfiles to "Stream profiles",
    AppScreen.Appearance to "Appearance",
    AppScreen.Chat to "Chat",
    AppScreen.WebSources to "Web sources",
    AppScreen.AdaptiveBitrate to "Adaptive bitrate",
    AppScreen.Display to "Display",
    AppScreen.Pip to "Picture in picture",
    AppScreen.ColorGrade to "Colour grade",
    AppScreen.Backup to "Backup",
    AppScreen.Updates to "Updates",
)

/**
 * The app's screens: the preview first, the settings menu and each settings screen behind it.
 * Back goes from a settings screen to the menu and from the menu to the preview. At launch it
 * runs the armed update check once and prompts when an update is found; "What's new" shows after
 * an update, or when the Updates screen asks for it.
 */
@Composable
internal fun AppRoot(initialTheme: ThemeMode) {
    // Created here and passed on to the Appearance screen, so the theme read below and the screen
    // that changes it share one instance.
    val themeViewModel: ThemeViewModel = hiltViewModel()
    // Until the flow's first value arrives, initialTheme decides the scheme, so the first frame
    // uses the caller's theme instead of a default.
    val themeMode by themeViewModel.themeMode.collectAsStateWithLifecycle(initialTheme)
    val dark = when (themeMode) {
        // SYSTEM follows the device's dark setting and recomposes when that setting changes.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Saveable, so the open screen survives recreation such as a rotation instead of falling back
    // to the preview.
    var screen by rememberSaveable { mutableStateOf(AppScreen.Preview) }
    // Hoisted to this level so the Updates screen's request and the WhatsNewDialog below act on
    // one instance.
    val whatsNewViewModel: WhatsNewViewModel = hiltViewModel()
    // Disabled on the preview, so there the system's default back behaviour applies instead of
    // this handler.
    BackHandler(enabled = screen != AppScreen.Preview) {
        screen = if (screen == AppScreen.SettingsHome) AppScreen.Preview else AppScreen.SettingsHome
    }
    // One shared return-to-menu callback for all the settings screens listed below.
    val toMenu = { screen = AppScreen.SettingsHome }

    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            when (screen) {
                AppScreen.Preview -> PreviewScreen(
                    viewModel = hiltViewModel(),
                    kickViewModel = hiltViewModel(),
                    twitchViewModel = hiltViewModel(),
                    rumbleViewModel = hiltViewModel(),
                    youtubeViewModel = hiltViewModel(),
                    youtubeStatusViewModel = hiltViewModel(),
                    onOpenSettings = { screen = AppScreen.SettingsHome },
                )
                // The menu's onOpen writes the tapped entry directly as the new screen, so each
                // settingsEntries key needs a matching branch here.
                AppScreen.SettingsHome -> SettingsHome(onBack = { screen = AppScreen.Preview }, onOpen = { screen = it })
                AppScreen.StreamProfiles -> StreamProfilesScreen(onBack = toMenu)
                AppScreen.Appearance -> AppearanceSettingsScreen(onBack = toMenu, viewModel = themeViewModel)
                AppScreen.Chat -> ChatSettingsScreen(onBack = toMenu)
                AppScreen.WebSources -> WebSourcesScreen(onBack = toMenu)
                AppScreen.AdaptiveBitrate -> AdaptiveBitrateSettingsScreen(onBack = toMenu)
                AppScreen.Display -> DisplaySettingsScreen(onBack = toMenu)
                AppScreen.Pip -> PipSettingsScreen(onBack = toMenu)
                AppScreen.ColorGrade -> ColorGradeSettingsScreen(onBack = toMenu)
                AppScreen.Backup -> BackupScreen(onBack = toMenu)
                AppScreen.Updates -> UpdateSettingsScreen(onBack = toMenu, onShowWhatsNew = { whatsNewViewModel.show() })
            }
            // Drawn after the screen content inside the Surface, so the prompt can appear over any
            // screen; whether Updates is open is passed to the arming check.
            LaunchUpdatePrompt(onUpdatesScreen = screen == AppScreen.Updates)
            // The dialog decides its own visibility from the shared view model, so it may appear
            // over any screen.
            WhatsNewDialog(whatsNewViewModel)
        }
    }
}

/** The plain menu of the settings entries. */
@Composable
private fun SettingsHome(onBack: () -> Unit, onOpen: (AppScreen) -> Unit) {
    // safeDrawingPadding keeps the buttons clear of system bars and cutouts, and the scroll lets a
    // long menu fit short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(text = "Settings", style = MaterialTheme.typography.titleLarge)
        // Buttons follow the list's order; each pair is destructured into the target screen and
        // its label.
        settingsEntries.forEach { (entry, label) ->
            TextButton(onClick = { onOpen(entry) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}

/**
 * Runs the launch-time update check once per process when the auto-check is on (armed on each
 * resume until it has run), and shows [UpdateAvailableDialog] when it finds an update.
 */
@Composable
private fun LaunchUpdatePrompt(onUpdatesScreen: Boolean, viewModel: UpdateViewModel = hiltViewModel()) {
    val status by viewModel.status.collectAsStateWithLifecycle()
    val armed by viewModel.autoPromptArmed.collectAsStateWithLifecycle()
    val autoCheckEnabled by viewModel.autoCheckEnabled.collectAsStateWithLifecycle()
    // rememberUpdatedState lets the long-lived observer read the latest value; a change of screen
    // does not re-register it.
    val currentOnUpdatesScreen by rememberUpdatedState(onUpdatesScreen)
    val currentAutoCheck by rememberUpdatedState(autoCheckEnabled)
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on autoCheckEnabled as well: a change replaces the observer, and a new observer on an
    // already resumed lifecycle receives ON_RESUME at once, so switching auto-check on re-runs the
    // arming check immediately.
    DisposableEffect(lifecycleOwner, autoCheckEnabled) {
        // The check starts only on ON_RESUME and only when tryArmLaunchCheck accepts the current
        // auto-check and Updates-screen flags.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                viewModel.tryArmLaunchCheck(currentAutoCheck, currentOnUpdatesScreen)
            ) {
                // Launched in the composition's scope, so leaving the composition cancels both the
                // check and the wait for its result.
                scope.launch {
                    viewModel.check()
                    // Suspends until a status matching UpdateCheckSettled arrives, so the arming
                    // decision uses the finished result rather than an in-progress one.
                    val settled = viewModel.status.first(UpdateCheckSettled())
                    // The prompt stays armed only when the settled status is Available; any other
                    // outcome disarms it.
                    viewModel.setAutoPromptArmed(settled is UpdateStatus.Available)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end with a DisposableEffectResult; this call supplies it for this
        // owner and observer.
        AppRootObserverCleanup(lifecycleOwner, observer)
    }
    val context = LocalContext.current
    // The dialog needs both the armed flag and an Available status; either button disarms it,
    // which hides it on the next recomposition.
    val available = status as? UpdateStatus.Available
    if (armed && available != null) {
        // With in-app install supported the update downloads; otherwise the download page opens
        // externally.
        UpdateAvailableDialog(
            versionName = available.manifest.versionName,
            isSupported = viewModel.isSupported,
            onUpdate = {
                viewModel.setAutoPromptArmed(false)
                if (viewModel.isSupported) viewModel.download() else openUrl(context, STREAM_DOWNLOAD_URL)
            },
            onDismiss = { viewModel.setAutoPromptArmed(false) },
        )
    }
}
