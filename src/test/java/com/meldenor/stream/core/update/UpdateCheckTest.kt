/*
 * Checks the update rules that need no device: manifest parsing, the decision on whether a build
 * is newer, and matching the signing certificate against its pinned digest, each through plain
 * function calls on literal inputs.
 */
package com.meldenor.stream.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckTest {

    @Test
    fun manifestIsParsedAndUnsafeFieldsRejected() {
        val manifest = parseUpdateManifest(
            """{"versionCode": 42, "versionName": "1.2", "apkUrl": "https://host/app.apk", "buildEpoch": 7}""",
        )
        assertEquals(UpdateManifest(42, "1.2", "https://host/app.apk", 7L), manifest)
        // Each of these inputs is refused whole with null rather than a partially filled manifest.
        assertNull(parseUpdateManifest("""{"versionCode": 42, "apkUrl": "http://host/app.apk"}"""))
        assertNull(parseUpdateManifest("""{"versionCode": 0, "apkUrl": "https://host/app.apk"}"""))
        assertNull(parseUpdateManifest("not json"))
    }

    @Test
    fun onlyStrictlyNewerBuildsAreUpdates() {
        // Both sides carry a build epoch: it decides, whatever the version codes say.
        assertTrue(isUpdateAvailable(10, 100L, UpdateManifest(9, "", "https://h/a", 101L)))
        // Equal epochs mean the build is not newer, even though code 11 exceeds 10.
        assertFalse(isUpdateAvailable(10, 100L, UpdateManifest(11, "", "https://h/a", 100L)))
        // Without an epoch on one side the version code decides.
        assertTrue(isUpdateAvailable(10, 100L, UpdateManifest(11, "", "https://h/a")))
        // A local epoch of 0 leaves the codes to decide, and an equal code is not newer.
        assertFalse(isUpdateAvailable(10, 0L, UpdateManifest(10, "", "https://h/a", 5L)))
    }

    @Test
    fun signingCertificateMustMatchThePinnedDigestAndAShortPinMatchesNothing() {
        val release = sha256Hex("release cert".toByteArray())
        // Matching ignores case and the colons between byte pairs.
        assertTrue(certSha256Matches(release.uppercase().chunked(2).joinToString(":"), release))
        assertFalse(certSha256Matches(release, sha256Hex("other cert".toByteArray())))
        // An empty pin or a 40-character pin never matches, even against an identical value.
        assertFalse(certSha256Matches("", ""))
        assertFalse(certSha256Matches(release.take(40), release.take(40)))
    }
}
