package com.zalrozo.client

internal class ResumePendingPlayCoreUpdate(
  private val updateManager: k2.e_2,
  private val activity: MainActivity,
) : (Any?) -> Unit {
  override fun invoke(raw: Any?) {
    val info = raw as k2.a_2

    if (info.b == 3) {
      // An update flow is already in progress: bring it back to the foreground.
      k2.e_2.b(
        info,
        activity.playCoreResultLauncher,
        k2.n_2.a(1).a(),
      )
    } else if (info.c == 11) {
      activity.setPlayCoreStatus(
        state = "downloaded",
        downloadedBytes = info.f,
        totalBytes = info.g,
        errorCode = 0,
        availableVersionCode = info.a,
        updatePriority = info.e,
        stalenessDays = info.d ?: -1,
      )
    }
  }
}
