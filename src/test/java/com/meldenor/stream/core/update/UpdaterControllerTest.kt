/*
 * Drives the update flow under Robolectric against an UpdateServer whose files the tests write
 * into a temporary folder. The tests cover checking, downloading, refusing a wrongly signed APK,
 * holding a download during a live stream, and turning installer results into status.
 * UpdaterController and UpdateViewModel use the real updater from UpdateModule. Each test waits
 * for a settled status through awaitValue, and the controller's scope is cancelled after every
 * test.
 */
package com.meldenor.stream.core.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.BuildConfig
import com.meldenor.stream.awaitValue
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.stubs.UpdateServer
import com.meldenor.stubs.StubTls
import com.meldenor.stream.update.UpdateModule
import com.meldenor.stream.update.UpdateViewModel
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdaterControllerTest {
    /**
     * Gives each test a fresh root folder, whose dl folder holds the manifest and APK that the
     * tests write.
     */
    @get:Rule val dir = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Unconfined runs launched work on the calling thread until it first suspends. stop() cancels
     * the scope so no job outlives the test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val controller =
        UpdaterController(scope, UpdateModule.provideAppUpdater(context), MutableStateFlow(true), {}, BuildConfig.VERSION_NAME)

    @After fun stop() = scope.cancel()

    /**
     * Rewrites dl/manifest.json, so the next check reads the new values. The apkUrl points at
     * app.apk in the same folder.
     */
    private fun manifest(versionCode: Int, buildEpoch: Long) = File(dir.root, "dl").run {
        mkdirs()
        File(this, "manifest.json").writeText(
            """{"versionCode": $versionCode, "versionName": "next", "apkUrl": "https://downloads.example/dl/app.apk", "buildEpoch": $buildEpoch}""",
        )
    }

    /**
     * Skips the transient Checking and Downloading states and returns the first other status. It
     * defaults to the controller, while the view-model test passes its own flow.
     */
    private fun settled(status: StateFlow<UpdateStatus> = controller.status) =
        status.awaitValue { it !is UpdateStatus.Checking && it !is UpdateStatus.Downloading }

    @Test
    fun checkNowReportsANewerBuildAnOlderOneAndAnUnreachableServer() {
        UpdateServer(dir.root).use {
            // An epoch 60 past this build's makes it newer, and the parsed manifest must equal the
            // expected one field by field.
            manifest(BuildConfig.VERSION_CODE + 1, BuildConfig.BUILD_EPOCH + 60)
            controller.check()
            val next = UpdateManifest(BuildConfig.VERSION_CODE + 1, "next", "https://downloads.example/dl/app.apk", BuildConfig.BUILD_EPOCH + 60)
            assertEquals(UpdateStatus.Available(next), settled())
            // The code is still higher, but the epochs are equal, and the epoch decides, so the
            // build is up to date.
            manifest(BuildConfig.VERSION_CODE + 1, BuildConfig.BUILD_EPOCH)
            controller.check()
            assertTrue(settled() is UpdateStatus.UpToDate)
        }
        // The server is closed by now, so this check fails and reports the fixed unreachable
        // message.
        controller.check()
        assertEquals(UpdateStatus.Error("Couldn't reach the update server."), settled())
    }

    @Test
    fun downloadCompletesAndTheInstallStepRefusesAnApkNotSignedWithTheReleaseCertificate() {
        // Allows install requests so the flow goes past the permission and reaches the signature
        // check.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric can't read an APK's signing block: the platform's parse of the downloaded
        // file is given, signed with the stand-in's certificate instead of the release one.
        val apk = File(context.cacheDir, "updates/release-${BuildConfig.VERSION_CODE + 1}.apk")
        // This certificate comes from the StubTls keystore and differs from the release
        // certificate.
        val foreignCert = StubTls.keyStore.getCertificate("stubs").encoded
        shadowOf(context.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = context.packageName
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(foreignCert))) }
        })
        manifest(BuildConfig.VERSION_CODE + 1, BuildConfig.BUILD_EPOCH + 60)
        File(dir.root, "dl/app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        UpdateServer(dir.root).use {
            controller.check()
            // Waiting here means download() starts from the Available status that the check
            // produced.
            settled()
            controller.download()
            assertEquals(UpdateStatus.Error("Update rejected: its signature doesn't match this app."), settled())
        }
        // The rejected APK is removed from the cache rather than left behind.
        assertFalse(apk.exists())
    }

    @Test
    fun launchCheckArmsOnceFindsTheUpdateAndADownloadWhileLiveWaitsForConfirmation() {
        val stream = MutableStateFlow<StreamState>(StreamState.Idle)
        // Every call on the proxy returns the same flow whatever the method, so the test controls
        // the stream state through stream.
        val streamController = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StreamController::class.java)) { _, _, _ ->
            stream
        } as StreamController
        val vm = UpdateViewModel(UpdateModule.provideAppUpdater(context), AppSettingsStore(context), streamController)
        vm.setAutoCheckEnabled(true)
        // Arming waits for the enabled setting to read true. A second attempt is refused, so the
        // launch check arms only once.
        assertTrue(vm.tryArmLaunchCheck(vm.autoCheckEnabled.awaitValue { it }, onUpdatesScreen = false))
        assertFalse(vm.tryArmLaunchCheck(autoCheckEnabled = true, onUpdatesScreen = false))
        UpdateServer(dir.root).use {
            manifest(BuildConfig.VERSION_CODE + 1, BuildConfig.BUILD_EPOCH + 60)
            vm.check()
            val available = settled(vm.status) as UpdateStatus.Available
            // While the stream is connecting, download() asks for confirmation instead of
            // starting, and the status is read at once without settling.
            stream.value = StreamState.Connecting
            vm.download()
            assertEquals(UpdateStatus.ConfirmWhileLive(available.manifest), vm.status.value)
        }
    }

    @Test
    fun anInstallFailureReportedByTheInstallerReachesTheController() {
        // A fresh receiver gets the installer broadcast, yet the test's controller reports the
        // error, so installer results reach it through shared state.
        UpdateInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE),
        )
        assertEquals(UpdateStatus.Error("Not enough storage to install the update."), controller.status.value)
    }
}
