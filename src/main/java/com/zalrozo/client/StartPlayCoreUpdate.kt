/*
 * Decides what to do with the update info requested by startPlayCoreUpdate and records each
 * outcome through setPlayCoreStatus. An already downloaded update is reported as downloaded and
 * nothing starts. When an update is available or a developer-triggered one is in progress, the
 * requested mode is checked against what the info allows: if allowed, the status becomes available
 * and the flow starts through the activity's launcher, otherwise not_allowed. Any other
 * availability becomes unavailable.
 */
package com.zalrozo.client

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.InstallStatus

internal class StartPlayCoreUpdate(
  private val immediateUpdate: Boolean,
  private val activity: MainActivity,
  private val updateManager: AppUpdateManager,
) : (Any?) -> Unit {
  override fun invoke(raw: Any?) {
    val info = raw as AppUpdateInfo
    val stalenessDays = info.clientVersionStalenessDays() ?: -1

    if (info.installStatus() == InstallStatus.DOWNLOADED) {
      activity.setPlayCoreStatus(
        state = "downloaded",
        downloadedBytes = info.bytesDownloaded(),
        totalBytes = info.totalBytesToDownload(),
        errorCode = 0,
        availableVersionCode = info.availableVersionCode(),
        updatePriority = info.updatePriority(),
        stalenessDays = stalenessDays,
      )
      return
    }
    when (info.updateAvailability()) {
      // 2 and 3 are UpdateAvailability.UPDATE_AVAILABLE and
      // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS; 1 and 0 below are AppUpdateType.IMMEDIATE and
      // FLEXIBLE.
      2, 3 -> {
        val updateType =
          if (immediateUpdate) 1 else 0
        if (info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(updateType).build())) {
          activity.setPlayCoreStatus(
            state = "available",
            availableVersionCode = info.availableVersionCode(),
            updatePriority = info.updatePriority(),
            stalenessDays = stalenessDays,
          )
          // A false return or any exception from starting the flow sets failed with error code
          // -1001, replacing the available status just written.
          val started =
            try {
              updateManager.startUpdateFlowForResult(
                info,
                activity.playCoreResultLauncher,
                AppUpdateOptions.newBuilder(updateType).build(),
              )
            } catch (error: Throwable) {
              false
            }
          if (!started) {
            activity.setPlayCoreStatus(
              state = "failed",
              errorCode = -1001,
            )
          }
        } else {
          activity.setPlayCoreStatus(
            state = "not_allowed",
            availableVersionCode = info.availableVersionCode(),
            updatePriority = info.updatePriority(),
            stalenessDays = stalenessDays,
          )
        }
      }
      else ->
        activity.setPlayCoreStatus(
          state = "unavailable",
          availableVersionCode = info.availableVersionCode(),
          updatePriority = info.updatePriority(),
          stalenessDays = stalenessDays,
        )
    }
  }
}
