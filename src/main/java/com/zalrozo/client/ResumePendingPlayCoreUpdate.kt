package com.zalrozo.client

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions

internal class ResumePendingPlayCoreUpdate(
  private val updateManager: AppUpdateManager,
  private val activity: MainActivity,
) : (Any?) -> Unit {
  override fun invoke(raw: Any?) {
    val info = raw as AppUpdateInfo

    if (info.updateAvailability() == 3) {
      // An update flow is already in progress: bring it back to the foreground.
      updateManager.startUpdateFlowForResult(
        info,
        activity.playCoreResultLauncher,
        AppUpdateOptions.newBuilder(1).build(),
      )
    } else if (info.installStatus() == 11) {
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
