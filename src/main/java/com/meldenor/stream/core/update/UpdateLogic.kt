package com.meldenor.stream.core.update

import android.content.pm.PackageInstaller
import java.security.MessageDigest
import java.util.Locale

/** Lowercase hex [0-9a-f] only — separators, whitespace and other characters are dropped. */
fun normalizeCertSha256(raw: String): String =
  raw.lowercase(Locale.ROOT).filter { it in '0'..'9' || it in 'a'..'f' }

/** 64-char lowercase hex SHA-256 of [bytes] (e.g. a signing certificate's encoded form). */
fun sha256Hex(bytes: ByteArray): String =
  MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Constant-time comparison of two normalized 64-char hex SHA-256 strings. Fail-closed:
 * normalize (lowercase, strip non [0-9a-f]), require exact length 64 on BOTH sides, then
 * constant-time compare. Returns false on length mismatch — never pads/truncates to coincidentally
 * equal.
 */
fun certSha256Matches(pinned: String, actualDigestHex: String): Boolean {
  // Colons and spaces are stripped, so "AB:CD:…" with 32 pairs normalizes to 64 chars. Stray
  // non-hex letters vanish and usually break the length check.
  val p = normalizeCertSha256(pinned)
  val a = normalizeCertSha256(actualDigestHex)
  // An empty, short or over-long pin, such as a SHA-1 value of 40 chars, always fails.
  if (p.length != 64 || a.length != 64) return false
  // isEqual's running time doesn't depend on where the first differing byte sits.
  return MessageDigest.isEqual(p.toByteArray(Charsets.US_ASCII), a.toByteArray(Charsets.US_ASCII))
}

/** Human text for a PackageInstaller failure [status]. */
fun installFailureMessage(status: Int, statusMessage: String?): String = when (status) {
  PackageInstaller.STATUS_FAILURE_CONFLICT ->
    "Install conflict — the update couldn't replace the current app."
  PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
    "This update isn't compatible with your device."
  PackageInstaller.STATUS_FAILURE_STORAGE ->
    "Not enough storage to install the update."
  PackageInstaller.STATUS_FAILURE_INVALID ->
    "The update package was invalid."
  PackageInstaller.STATUS_FAILURE_ABORTED ->
    "Install cancelled."
  PackageInstaller.STATUS_FAILURE_BLOCKED ->
    "The system blocked the install."
  else -> if (!statusMessage.isNullOrBlank()) "Install failed: $statusMessage" else "Install failed."
}
