/*
 * Checks two things on the web sources screen. An http address is refused with INVALID_URL_MESSAGE
 * and not stored, while its https form is added. Coarse location alone lets overlays use location.
 * The screen runs under the compose rule, whose ComponentActivity is registered with the package
 * manager first. Results are read from the shared AppSettingsStore, which removeSources empties
 * after each test.
 */
package com.meldenor.stream.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.awaitMain
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSourcesScreenTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** The compose rule's host activity, which this app's manifest does not declare. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    /**
     * order = 1 runs after hostActivity's before, so the activity is registered before this rule
     * launches it.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Shared across the run. removeSources deletes every stored source after each test, whatever
     * its name.
     */
    private val store = AppSettingsStore(context)

    /** One DataStore serves the whole test run: leave no source behind. */
    @After
    fun removeSources() = runBlocking { store.webSources.first().forEach { store.removeWebSource(it.id) } }

    @Test
    fun aCleartextAddressIsRefusedWithTheRuleAndAnHttpsOneAdded() {
        val viewModel = WebSourcesViewModel(store, VisualWebSourceHost(context, store, CompositorEngineHolder()))
        compose.setContent { WebSourcesScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Name").performTextInput("Radio")
        compose.onNodeWithText("Page address (https://…)").performTextInput("http://radio.example/")
        compose.onNodeWithText("Add").performScrollTo().performClick()
        // substring = true also matches the message when it sits inside longer text.
        compose.onNodeWithText(INVALID_URL_MESSAGE, substring = true).assertExists()
        // Nothing named Radio may be stored after the refusal.
        assertTrue(runBlocking { store.webSources.first() }.none { it.name == "Radio" })

        // The field is found by the text it now holds and replaced with the https form.
        compose.onNodeWithText("http://radio.example/").performTextReplacement("https://radio.example/")
        compose.onNodeWithText("Add").performScrollTo().performClick()
        // Waits, with the main looper running, until a source named Radio is stored.
        awaitMain { runBlocking { store.webSources.first() }.firstOrNull { it.name == "Radio" } }
    }

    @Test
    fun approximateLocationAloneLetsOverlaysUseIt() {
        // Only ACCESS_COARSE_LOCATION is granted, without fine location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val viewModel = WebSourcesViewModel(store, VisualWebSourceHost(context, store, CompositorEngineHolder()))
        compose.setContent { WebSourcesScreen(onBack = {}, viewModel = viewModel) }
        // The screen reports that overlays may use location and offers no Allow button, so coarse
        // location alone counts as enough.
        compose.onNodeWithText("Overlays may use your location").assertExists()
        compose.onNodeWithText("Allow").assertDoesNotExist()
    }
}
