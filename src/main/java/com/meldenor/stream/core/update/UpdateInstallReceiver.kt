package com.meldenor.stream.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the result of [android.content.pm.PackageInstaller.commit]. On a PENDING_USER_ACTION
 * callback this relays the system confirm dialog. Otherwise it reports success to the app, or a
 * readable failure message.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A missing status defaults to STATUS_FAILURE, so it falls through to the generic failure
    // branch.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // Without the system's confirm intent there is nothing to show, so the failure is reported
        // instead.
        val confirm = confirmIntent(intent) ?: run {
          UpdateInstallReporter.report(InstallEvent.Failure("Installer did not return a confirmation prompt."))
          return
        }
        // Started from a receiver context, so the new-task flag is required.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity can throw, for example when no activity resolves. The failure is reported
        // rather than crashing the receiver.
        runCatching { context.startActivity(confirm) }.onFailure {
          UpdateInstallReporter.report(InstallEvent.Failure("Couldn't open the installer."))
        }
      }
      PackageInstaller.STATUS_SUCCESS -> UpdateInstallReporter.report(InstallEvent.Success)
      else -> {
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        UpdateInstallReporter.report(InstallEvent.Failure(installFailureMessage(status, msg)))
      }
    }
  }

  /**
   * From API 33 the typed getParcelableExtra is used. Older releases only have the deprecated
   * untyped form.
   */
  private fun confirmIntent(intent: Intent): Intent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    }
}
