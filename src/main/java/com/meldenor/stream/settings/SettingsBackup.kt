package com.meldenor.stream.settings

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Password encryption of a settings backup, with the JDK's own crypto: an AES-256 key derived
 * from the password and a random salt by PBKDF2-HMAC-SHA256, and AES-GCM over the plaintext.
 * The result is a small JSON envelope (text), so a file that is no envelope is told apart
 * ([BadFormatException]) from one whose password does not open it ([BadPasswordException]).
 */
object SettingsBackup {

    /** The password does not open the file (GCM's authentication failed). */
    class BadPasswordException : Exception("Wrong password, or the file is corrupted.")

    /** The file is not an encrypted backup of this app, or is not a supported one. */
    class BadFormatException(message: String) : Exception(message)

    private const val FORMAT = "meldenor-encrypted-settings"
    private const val VERSION = 1
    private const val ITERATIONS = 210_000
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    fun encrypt(json: String, password: CharArray): String {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val data = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(json.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("salt", b64.encodeToString(salt))
            .put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(data))
            .toString()
    }

    /**
     * @throws BadFormatException if [text] is not an encrypted backup envelope.
     * @throws BadPasswordException if [password] does not open it.
     */
    fun decrypt(text: String, password: CharArray): String {
        val envelope = runCatching { JSONObject(text) }.getOrNull()
            ?.takeIf { it.optString("format") == FORMAT && it.optInt("version") == VERSION }
            ?: throw BadFormatException("That file isn't a valid backup.")
        val b64 = Base64.getDecoder()
        val (salt, iv, data) = runCatching {
            listOf("salt", "iv", "data").map { b64.decode(envelope.getString(it)) }
        }.getOrElse { throw BadFormatException("The backup file is damaged.") }
        return try {
            String(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            throw BadPasswordException()
        } catch (e: GeneralSecurityException) {
            throw BadFormatException("The backup file is damaged.")
        } catch (e: IllegalArgumentException) {
            throw BadFormatException("The backup file is damaged.")
        }
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        val keyBytes = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(mode, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
            updateAAD(FORMAT.toByteArray(Charsets.UTF_8))
        }
    }
}
