/*
 * Robolectric tests for MainActivity's update paths: Play in-app updates through a fake store, and
 * direct APK downloads through DownloadManager followed by an install intent. Each test puts a
 * Store into playCoreManager, calls the activity's entry points and reads back JSON status
 * strings. check idles the main looper before reading, so posted listener work has landed. Store
 * records registered listeners and requested flow types, and it can refuse a flow, so tests can
 * drive install states by hand and check that listeners are cleaned up.
 */
package com.zalrozo.client

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import app.tauri.plugin.PluginManager
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  /** Play's fake store, keeping the listeners and the flow types asked for; may refuse a flow. */
  class Store(activity: MainActivity) : FakeAppUpdateManager(activity) {
    val listeners = mutableListOf<InstallStateUpdatedListener>()
    val flows = mutableListOf<Int>()
    var refuse = false
    /**
     * Registrations are recorded before being passed on, so tests can count them and call the
     * registered listener directly.
     */
    override fun registerListener(l: InstallStateUpdatedListener) { listeners += l; super.registerListener(l) }
    override fun unregisterListener(l: InstallStateUpdatedListener) { listeners -= l; super.unregisterListener(l) }
    override fun startUpdateFlowForResult(
      info: AppUpdateInfo, launcher: ActivityResultLauncher<IntentSenderRequest>, options: AppUpdateOptions,
    ) = flows.add(options.appUpdateType()) && !refuse && super.startUpdateFlowForResult(info, launcher, options)
  }

  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var activity: MainActivity
  private lateinit var store: Store
  private val url = "https://example.com/app.apk"

  @Before fun start() {
    PluginManager.b = null
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    store = Store(activity)
    // Assigned after setup(), so calls made from here on go to this fake.
    activity.playCoreManager = store
  }

  private fun check(state: String, vararg fields: Pair<String, Any>) {
    shadowOf(Looper.getMainLooper()).idle()
    val json = JSONObject(activity.getPlayCoreUpdateStatus())
    assertEquals(state, json.getString("status"))
    // Values are compared as strings, so an Int in the test matches a JSON number or boolean of
    // the same text, such as 42.
    for ((key, value) in fields) assertEquals(key, value.toString(), json.get(key).toString())
  }

  private fun download(id: Long) = JSONObject(activity.getUpdateDownloadStatus(id))
  /**
   * This goes through two shadow layers: the manager's shadow gives the stored Request, and that
   * Request's own shadow exposes status, sizes and destination.
   */
  private fun request(id: Long) = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))

  @Test fun flexibleUpdateIsReportedUntilInstalled() {
    store.setUpdateAvailable(42); store.setUpdatePriority(9)
    // The start call answers at once with a checking state, and the real state is read after
    // idling.
    assertTrue(activity.startPlayCoreUpdate(false).contains("\"checking\""))
    // The priority of 9 given to the fake is expected back as 5, the top of Play's 0 to 5 range.
    check("available", "availableVersionCode" to 42, "updatePriority" to 5, "immediate" to false)
    assertTrue(store.isConfirmationDialogVisible)
    store.userAcceptsUpdate(); check("pending")
    store.downloadStarts(); store.setTotalBytesToDownload(100); store.setBytesDownloaded(40)
    check("downloading", "downloadedBytes" to 40, "totalBytes" to 100)
    store.downloadCompletes(); check("downloaded")
    activity.completePlayCoreUpdate(); check("installing")
    store.installCompletes(); check("installed")
    // One listener stays registered through the whole flow, and destroying the activity
    // unregisters it.
    assertEquals(1, store.listeners.size)
    controller.pause().stop().destroy()
    assertTrue(store.listeners.isEmpty())
  }

  @Test fun eachUpdateInfoBranchAndFailure() {
    store.setUpdateNotAvailable(); activity.startPlayCoreUpdate(false); check("unavailable")
    // The second argument offers only type 0, the flexible flow, so asking for an immediate update
    // reports not_allowed.
    store.setUpdateAvailable(7, 0); activity.startPlayCoreUpdate(true); check("not_allowed")
    store.setUpdateAvailable(7); activity.startPlayCoreUpdate(true); check("available", "immediate" to true)
    assertTrue(store.isImmediateFlowVisible)
    // A refused flow reports failed with -1001, and clearing refuse lets the next start succeed.
    store.refuse = true; activity.startPlayCoreUpdate(false); check("failed", "errorCode" to -1001)
    store.refuse = false; activity.startPlayCoreUpdate(false); check("available")
    store.userAcceptsUpdate(); store.downloadStarts(); store.downloadCompletes()
    // A download already finished in the store is reported as downloaded on the next start, along
    // with its version, instead of asking again.
    activity.startPlayCoreUpdate(false); check("downloaded", "availableVersionCode" to 7)
    store.setUpdateAvailable(8); store.setInstallErrorCode(-6)
    // With an install error set in the store, starting reports -1002 and completing reports -1003.
    activity.startPlayCoreUpdate(true); check("failed", "errorCode" to -1002)
    activity.completePlayCoreUpdate(); check("failed", "errorCode" to -1003)
  }

  @Test fun resumeReportsTheDownloadOrBringsTheFlowBack() {
    store.setUpdateAvailable(5); activity.startPlayCoreUpdate(false); check("available")
    store.userAcceptsUpdate(); store.downloadStarts(); store.downloadCompletes(); store.setUpdateNotAvailable()
    // On resume, a finished download is still reported even though the store now says no update is
    // available. flows stays [0], so no new flow starts.
    controller.pause().resume(); check("downloaded", "availableVersionCode" to 5)
    assertEquals(listOf(0), store.flows)
    store.setUpdateAvailable(6); controller.pause().resume(); check("downloaded")
    // A newer version after a finished download brings back a type 1 (immediate) flow on resume,
    // while the status stays downloaded.
    assertEquals(listOf(0, 1), store.flows)
  }

  @Test fun withoutAStoreTheRequestFails() {
    activity.playCoreManager = null
    // Without a manager, starting fails with the same -1002 that an install error gives.
    activity.startPlayCoreUpdate(false); check("failed", "errorCode" to -1002)
  }

  @Test fun installStatesAndFlowResultsAreNamed() {
    // The store's listener is registered here, and the loop below feeds install states straight
    // into it.
    activity.ensurePlayCoreManager()
    // Code 11 is named downloaded, and an unlisted code such as 7 falls back to unknown. A byte
    // count of -1 is reported as 0.
    for ((code, name) in listOf(1 to "pending", 2 to "downloading", 3 to "installing", 4 to "installed",
        5 to "failed", 6 to "canceled", 11 to "downloaded", 7 to "unknown")) {
      store.listeners.single().onStateUpdate(object : InstallState() {
        override fun installStatus() = code; override fun bytesDownloaded() = -1L
        override fun totalBytesToDownload() = 10L; override fun installErrorCode() = -100
        override fun packageName() = "p"
      })
      check(name, "downloadedBytes" to 0, "totalBytes" to 10, "errorCode" to -100)
    }
    val sender = PendingIntent.getActivity(activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
    // For flow results, -1 is accepted, 0 is canceled and anything else is failed. errorCode
    // carries the code with negatives floored at 0.
    for ((code, name) in listOf(-1 to "accepted", 0 to "canceled", 3 to "failed")) {
      activity.playCoreResultLauncher.launch(IntentSenderRequest.Builder(sender).build())
      activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, code, null)
      check(name, "errorCode" to maxOf(code, 0))
    }
  }

  @Test fun apkDownloadIsEnqueuedReportedAndCancelled() {
    val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    // A leftover APK carrying the next download's file name is created first. Its name shows the
    // version "2.0 b/1" with the space and slash turned into underscores.
    val old = File(dir, "${activity.packageName}-update-2.0_b_1.apk").apply { createNewFile() }
    val zero = activity.startUpdateDownload(url, "2.0 b/1") // Robolectric numbers the first download 0
    // Starting the download removes the stale file of the same name.
    assertFalse(old.exists())
    assertEquals(old.name, request(zero).destination.lastPathSegment)
    // A plain http URL is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { activity.startUpdateDownload("http://a.b/c.apk", "1") }
    val id = activity.startUpdateDownload(url, "1")
    request(id).bytesSoFar = 50; request(id).totalSize = 200
    for ((code, name) in listOf(1 to "pending", 2 to "running", 4 to "paused", 16 to "failed", 8 to "successful")) {
      request(id).status = code
      assertEquals(name, download(id).getString("status"))
      // Progress is bytes over total as a percentage, 50/200 = 25, except that successful always
      // reports 100.
      assertEquals(if (code == 8) 100 else 25, download(id).getInt("progress"))
    }
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(download(id).getBoolean("canInstallPackages"))
    activity.cancelUpdateDownload(zero); activity.cancelUpdateDownload(id)
    assertEquals("unknown", download(zero).getString("status"))
    assertEquals("not_found", download(id).getString("status"))
  }

  @Test fun eachInstallAnswerAndTheInstallSource() {
    val packages = shadowOf(activity.packageManager)
    packages.setCanRequestPackageInstalls(false)
    // Without install permission the answer is permission_required, and the unknown-sources
    // settings screen is opened.
    assertEquals("permission_required", activity.installDownloadedUpdate(1))
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).nextStartedActivity.action)
    packages.setCanRequestPackageInstalls(true)
    val id = activity.startUpdateDownload(url, "1")
    // A download that has not finished has no file yet.
    assertEquals("file_unavailable", activity.installDownloadedUpdate(id))
    request(id).status = 8
    // A finished file with no app able to open APKs gives installer_unavailable.
    assertEquals("installer_unavailable", activity.installDownloadedUpdate(id))
    val apk = activity.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id)
    packages.addResolveInfoForIntent(
      Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive"),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Install" } },
    )
    // Once an installer resolves the VIEW intent for the APK type, the install starts with the
    // downloaded file's URI.
    assertEquals("started", activity.installDownloadedUpdate(id))
    assertEquals(apk, shadowOf(activity).nextStartedActivity.data)
    assertEquals("", activity.getInstallerPackageForUpdate())
    packages.setInstallSourceInfo(activity.packageName, null, "com.android.vending")
    // After the install source names an installer, that package name is returned.
    assertEquals("com.android.vending", activity.getInstallerPackageForUpdate())
  }
}
