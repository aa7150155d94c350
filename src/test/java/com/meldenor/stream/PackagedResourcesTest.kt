/*
 * Checks that strings from the app and from the androidx core dependency resolve from the packaged
 * resources under Robolectric. The plain Application keeps the app's own start-up code out of the
 * test.
 */
package com.meldenor.stream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackagedResourcesTest {

    @Test
    fun appAndDependencyResourcesLoadFromThePackage() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("MeldeNor Stream", context.getString(R.string.app_name))
        assertEquals("Stop stream", context.getString(R.string.notification_action_stop))
        assertEquals(
            "status_bar_notification_info_overflow",
            context.resources.getResourceEntryName(androidx.core.R.string.status_bar_notification_info_overflow),
        )
        // The dependency's string resolves to its value as well as its entry name.
        assertEquals("999+", context.getString(androidx.core.R.string.status_bar_notification_info_overflow))
    }
}
