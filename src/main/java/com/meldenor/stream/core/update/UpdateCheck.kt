package com.meldenor.stream.core.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Upper bound on manifest bytes read (so a hostile/oversized response can't be slurped). */
const val MANIFEST_MAX_BYTES = 64L * 1024

/** Parse `{versionCode, versionName, apkUrl, buildEpoch}`, rejecting invalid/unsafe fields. */
fun parseUpdateManifest(json: String): UpdateManifest? = runCatching {
  val obj = JSONObject(json)
  val versionCode = obj.optLong("versionCode", -1L)
  val versionName = obj.optString("versionName", "")
  val apkUrl = obj.optString("apkUrl", "")
  val buildEpoch = obj.optLong("buildEpoch", 0L)
  // A missing versionCode (-1), 0, or anything above Int.MAX_VALUE is rejected, so toInt() never
  // wraps. A missing versionName stays empty and a missing buildEpoch becomes 0.
  if (versionCode in 1..Int.MAX_VALUE.toLong() && apkUrl.startsWith("https://")) {
    UpdateManifest(versionCode.toInt(), versionName, apkUrl, buildEpoch)
  } else null
}.getOrNull()

/**
 * Offer the update only if it is strictly NEWER than the running build (rolling-back is not an
 * update). Prefers buildEpoch when both running build and manifest have it; falls back to
 * versionCode otherwise (buildEpoch == 0).
 */
fun isUpdateAvailable(currentVersionCode: Int, currentBuildEpoch: Long, manifest: UpdateManifest): Boolean =
  if (currentBuildEpoch > 0L && manifest.buildEpoch > 0L) {
    // Strictly greater: equal epochs mean no update, even if versionCode is higher.
    manifest.buildEpoch > currentBuildEpoch
  } else {
    manifest.versionCode > currentVersionCode
  }

/**
 * Fetch the manifest, or null on any failure (offline, non-2xx, bad JSON). Reads at most
 * [maxBytes] of the body. Pure data fetch — no file I/O.
 */
suspend fun fetchUpdateManifest(
  client: OkHttpClient,
  manifestUrl: String,
  maxBytes: Long = MANIFEST_MAX_BYTES,
): UpdateManifest? = withContext(Dispatchers.IO) {
  try {
    val resp = client.newCall(
      Request.Builder()
        .url(manifestUrl)
        .header("Accept", "application/json")
        // Always go to the network so a check never serves a stale cached manifest.
        .cacheControl(CacheControl.FORCE_NETWORK)
        .build(),
    ).execute()
    resp.use {
      // Non-2xx responses yield null. use closes the response on every path.
      if (!it.isSuccessful) return@use null
      // peekBody stops at maxBytes. A larger manifest is cut off, usually fails JSON parsing, and
      // yields null.
      parseUpdateManifest(it.peekBody(maxBytes).string())
    }
  } catch (_: Throwable) {
    null
  }
}
