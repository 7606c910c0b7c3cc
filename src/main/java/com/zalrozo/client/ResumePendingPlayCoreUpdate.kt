/*
 * Handles the update info fetched in onResume. If a developer-triggered update flow is still in
 * progress, it is restarted as an immediate flow through the activity's result launcher. If an
 * update has already been downloaded, the activity's status becomes downloaded with byte counts,
 * version, priority and staleness. Any other state leaves the status unchanged.
 */
package com.zalrozo.client

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

internal class ResumePendingPlayCoreUpdate(
  private val updateManager: AppUpdateManager,
  private val activity: MainActivity,
) : (Any?) -> Unit {
  override fun invoke(raw: Any?) {
    val info = raw as AppUpdateInfo

    if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
      // An update flow is already in progress: bring it back to the foreground.
      updateManager.startUpdateFlowForResult(
        info,
        activity.playCoreResultLauncher,
        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
      )
    } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
      // Staleness is null when unknown and is reported as -1.
      activity.setPlayCoreStatus(
        state = "downloaded",
        downloadedBytes = info.bytesDownloaded(),
        totalBytes = info.totalBytesToDownload(),
        errorCode = 0,
        availableVersionCode = info.availableVersionCode(),
        updatePriority = info.updatePriority(),
        stalenessDays = info.clientVersionStalenessDays() ?: -1,
      )
    }
  }
}
