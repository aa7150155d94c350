/*
 * Checks SettingsBackup's password-based encryption. The output hides the plaintext and the right
 * password restores it exactly, while a wrong password throws BadPasswordException. Foreign,
 * truncated or field-damaged files throw BadFormatException instead.
 */
package com.meldenor.stream.settings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SettingsBackupTest {

    private val json = """{"format":"meldenor-settings-backup","key":"secret"}"""

    @Test
    fun opensOnlyWithItsPasswordAndHidesThePlaintext() {
        val text = SettingsBackup.encrypt(json, "correct horse".toCharArray())
        assertFalse(text.contains("secret"))
        assertEquals(json, SettingsBackup.decrypt(text, "correct horse".toCharArray()))
        assertThrows(SettingsBackup.BadPasswordException::class.java) {
            SettingsBackup.decrypt(text, "wrong".toCharArray())
        }
    }

    @Test
    fun foreignOrDamagedFilesAreBadFormat() {
        val text = SettingsBackup.encrypt(json, "pw".toCharArray())
        // The damaged inputs are plain text, unencrypted JSON, half the output, an empty "iv" and
        // a "data" field that does not decode.
        val damaged = listOf(
            "not a backup",
            json,
            text.substring(0, text.length / 2),
            JSONObject(text).put("iv", "").toString(),
            JSONObject(text).put("data", "%%").toString(),
        )
        for (file in damaged) {
            // Each input is passed as the message, so a failure shows which file slipped through.
            assertThrows(file, SettingsBackup.BadFormatException::class.java) {
                SettingsBackup.decrypt(file, "pw".toCharArray())
            }
        }
    }
}
