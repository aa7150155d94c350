package com.meldenor.stream.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Real [AppUpdater] for the Android platform: pulls the update manifest, downloads the
 * APK over HTTPS, verifies it against the **pinned** signing cert (never trusting
 * whatever certificate the server happens to present), and hands it to the system
 * `PackageInstaller` session API.
 *
 * No Play Services, no third-party update SDK — just OkHttp plus platform APIs.
 *
 * `REQUEST_INSTALL_PACKAGES` lets us *ask* to install; the user must grant the per-app
 * "Install unknown apps" toggle before [canInstall] returns true.
 */
class AndroidAppUpdater(
    private val context: Context,
    private val config: UpdaterConfig,
) : AppUpdater {

    override val currentVersionCode: Int get() = config.currentVersionCode

    override val currentBuildEpoch: Long get() = config.currentBuildEpoch

    /**
     * Expects a pin of 64 characters after normalizing, which is the hex length of a SHA-256
     * digest, and refuses plain-HTTP manifests.
     */
    override val isSupported: Boolean
        get() = normalizeCertSha256(pinnedCertSha256).length == 64 && manifestUrl.startsWith("https://")

    private val pinnedCertSha256: String get() = config.certSha256
    private val manifestUrl: String get() = config.manifestUrl

    /**
     * callTimeout covers the whole call, including reading the body, so a download still running
     * after two minutes fails as "Download failed."
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(2, TimeUnit.MINUTES)
        .followSslRedirects(false) // never follow a redirect between HTTPS and HTTP
        .build()

    override suspend fun fetchManifest(): UpdateManifest? = fetchUpdateManifest(client, manifestUrl)

    override suspend fun downloadAndVerify(
        manifest: UpdateManifest,
        onProgress: (Float?) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        if (!manifest.apkUrl.startsWith("https://")) {
            return@withContext DownloadResult.Error("Refusing a non-HTTPS update URL.")
        }

        // Deleting everything here means at most one downloaded APK exists, so a file returned by
        // an earlier Ok is removed by the next download.
        val updatesDir = File(context.cacheDir, "updates").apply {
            mkdirs()
            listFiles()?.forEach { it.delete() } // clear out any previously downloaded APKs
        }
        val apkFile = File(updatesDir, "release-${manifest.versionCode}.apk")

        try {
            val request = Request.Builder().url(manifest.apkUrl).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext DownloadResult.Error("Download failed (HTTP ${response.code}).")
                }
                val body = response.body ?: return@withContext DownloadResult.Error("Empty download response.")
                val total = body.contentLength()
                // contentLength() is -1 when the server sends no length, so this pre-check passes
                // and only the in-loop limit applies.
                if (total > MAX_APK_BYTES) {
                    apkFile.delete()
                    return@withContext DownloadResult.Error("Update is unexpectedly large; refusing to download.")
                }

                var downloaded = 0L
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked once per 64 KB chunk and reported as
                            // Cancelled, with the partial file deleted.
                            if (!currentCoroutineContext().isActive) {
                                apkFile.delete()
                                return@withContext DownloadResult.Cancelled
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            if (downloaded > MAX_APK_BYTES) {
                                // Guard against a lying Content-Length lowballing the pre-check above.
                                apkFile.delete()
                                return@withContext DownloadResult.Error("Update exceeded the maximum size; download aborted.")
                            }
                            // For example, 32 MB of 128 MB reports 0.25. An unknown or zero length
                            // reports null, and the clamp keeps an understated length from passing
                            // 1.
                            onProgress(if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else null)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Any network or I/O failure leaves no partial APK behind.
            apkFile.delete()
            return@withContext DownloadResult.Error("Download failed.")
        }

        // Verify the downloaded APK ourselves, independent of any TLS/CDN trust:
        // parse it out-of-place, confirm the package name is ours, then require its
        // signing certificate to hash-match the pinned one from the config.
        val archive = context.packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        if (archive == null || archive.packageName != context.packageName) {
            apkFile.delete()
            return@withContext DownloadResult.Error("Update rejected: it isn't a build of this app.")
        }
        val certSha256 = signingCertSha256(archive)
        if (certSha256 == null || !certSha256Matches(pinnedCertSha256, certSha256)) {
            apkFile.delete()
            return@withContext DownloadResult.Error("Update rejected: its signature doesn't match this app.")
        }

        DownloadResult.Ok(apkFile)
    }

    private fun signingCertSha256(archive: PackageInfo): String? {
        // Only the first current signer is hashed. A missing signingInfo or an empty signer list
        // rejects the update.
        val signers = archive.signingInfo?.apkContentsSigners ?: return null
        val firstCert = signers.firstOrNull()?.toByteArray() ?: return null
        return sha256Hex(firstCert)
    }

    override fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    override fun unknownSourcesSettingsIntent(): Intent =
        Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
            .setData(Uri.parse("package:${context.packageName}"))

    override suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        // If writing or committing the session throws, abandon the session before rethrowing.
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // fsync flushes the written bytes to disk before the session is committed.
                        session.fsync(output)
                    }
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java).setPackage(context.packageName)
                // Android 12 and later require an explicit mutability flag. Mutable lets the
                // installer add its status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code gives each session its own
                // PendingIntent, so FLAG_UPDATE_CURRENT never rewrites another session's.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                // commit returns at once and the outcome arrives later at UpdateInstallReceiver,
                // so install() returning doesn't mean the app was updated.
                session.commit(pendingIntent.intentSender)
            }
        } catch (t: Throwable) {
            runCatching { installer.abandonSession(sessionId) } // best-effort; the original error is the one rethrown
            throw t
        }
    }

    private companion object {
        // APKs bigger than 400 MB are rejected, both up front and while downloading.
        const val MAX_APK_BYTES = 400L * 1024 * 1024
    }
}
