package com.zalrozo.client

internal class StartPlayCoreUpdate(
  private val immediateUpdate: Boolean,
  private val activity: MainActivity,
  private val updateManager: k2.e_2,
) : (Any?) -> Unit {
  override fun invoke(raw: Any?) {
    val info = raw as k2.a_2
    val stalenessDays = info.d ?: -1

    if (info.c == 11) {
      activity.setPlayCoreStatus(
        state = "downloaded",
        downloadedBytes = info.f,
        totalBytes = info.g,
        errorCode = 0,
        availableVersionCode = info.a,
        updatePriority = info.e,
        stalenessDays = stalenessDays,
      )
      return
    }
    when (info.b) {
      2, 3 -> {
        val updateType =
          if (immediateUpdate) 1 else 0
        if (info.a(k2.n_2.a(updateType).a()) != null) {
          activity.setPlayCoreStatus(
            state = "available",
            availableVersionCode = info.a,
            updatePriority = info.e,
            stalenessDays = stalenessDays,
          )
          val started =
            try {
              k2.e_2.b(
                info,
                activity.playCoreResultLauncher,
                k2.n_2.a(updateType).a(),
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
            availableVersionCode = info.a,
            updatePriority = info.e,
            stalenessDays = stalenessDays,
          )
        }
      }
      else ->
        activity.setPlayCoreStatus(
          state = "unavailable",
          availableVersionCode = info.a,
          updatePriority = info.e,
          stalenessDays = stalenessDays,
        )
    }
  }
}
