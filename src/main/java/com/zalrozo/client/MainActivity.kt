/*
 * Finds the WebView in its view tree and offers @Keep methods that return strings, JSON or ids for
 * saving files and media, copying PNGs to the clipboard, reading push tokens and driving in-app
 * updates through DownloadManager or Play Core. Push taps are stored in the "zalleria_push"
 * preferences by handlePushIntent, and the dispatch methods read pending values from there and
 * post bridge scripts once a WebView is attached. Safe-area and bottom inset values are kept in
 * fields so attachWebView can reapply them when the WebView appears later. Play Core state is a
 * JSON string in playCoreStatus, rewritten only by setPlayCoreStatus. Below Android 10, storage
 * writes block a worker thread in ensureStorageWritable until onRequestPermissionsResult or
 * onDestroy completes the shared request.
 */
package com.zalrozo.client

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import app.browser.WindowHelper
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.zalrozo.client.MainActivityKt.buildStatusJson
import com.zalrozo.client.MainActivityKt.runAssetOperation
import com.zalrozo.client.MainActivityKt.runFinalizerSuppressingFailures
import com.zalrozo.client.MainActivityKt.sanitizeFileName
// The names this file uses for the project's classes and MainActivityKt's members.
import com.zalrozo.client.CopyImageTask as ClipboardImageTask
import com.zalrozo.client.CrashReportHandler as JavaCrashHandler
import com.zalrozo.client.InstallStatusReporter as PlayCoreStateListener
import com.zalrozo.client.MainActivityKt.cleanupStaleJournals as recoverLegacyAssetExports
import com.zalrozo.client.MainActivityKt.deletionLock as legacyAssetLock
import com.zalrozo.client.`MainActivityKt$writeLegacyAssetDownload$1` as LegacySourceWriter
import com.zalrozo.client.MainActivityRunnable as MainActivityTask
import com.zalrozo.client.PendingPushRunnable as BridgeScriptTask
import com.zalrozo.client.WebViewRunnable as WebViewTask
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class MainActivity : TauriActivity() {
  companion object {
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult reacts only to
     * this code and then completes the pending storage request.
     */
    const val ASSET_STORAGE_WRITE_REQUEST_CODE = 9103
    const val DEFAULT_FLAGS = 0
  }

  /**
   * Monitor guarding storagePermissionRequest; completeStoragePermissionRequest takes it before
   * the request's own monitor, so the two are locked in that order.
   */
  internal val lock = Any()
  /**
   * At most one pending permission request, shared by every worker waiting in
   * ensureStorageWritable and cleared once completed.
   */
  internal var storagePermissionRequest: AssetStoragePermissionRequest? = null
  @JvmField
  @Volatile internal var destroying = false
  @JvmField
  internal var webView: WebView? = null
  @JvmField var safeAreaInsets: Insets? = null
  @JvmField
  internal var bottomInset = 0
  /**
   * Counts attachWebView attempts that found no WebView; retries stop after 40, each 50 ms apart,
   * so about two seconds of polling.
   */
  internal var attachRetries = 0
  @JvmField var insetRetryPending = false
  @JvmField var insetRetryCount = 0
  /**
   * Last stored push payload and when it was stored, used by handlePushIntent to drop an identical
   * payload repeated within 2 seconds.
   */
  private var lastPushPayload: String? = null
  private var lastPushTime: Long = 0L

  internal var playCoreManager: AppUpdateManager? = null
  /**
   * True while playCoreListener is registered with playCoreManager; ensurePlayCoreManager sets it
   * and onDestroy clears it, so the listener is registered once.
   */
  private var playCoreListenerRegistered = false
  /**
   * Update mode of the latest startPlayCoreUpdate call, copied into every status JSON built by
   * setPlayCoreStatus.
   */
  private var immediateUpdate = false
  /**
   * Latest Play Core state as JSON; volatile so getPlayCoreUpdateStatus sees writes made under
   * synchronized(this) in setPlayCoreStatus. Starts as idle with stalenessDays -1.
   */
  @Volatile internal var playCoreStatus: String =
    buildStatusJson("idle", 0L, 0L, 0, 0, 0, -1, false)

  /**
   * Registered in a field initializer because AndroidX requires registerForActivityResult before
   * the activity is started; both Play Core starters pass this launcher to
   * startUpdateFlowForResult.
   */
  internal val playCoreResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
    registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult(), AppUpdateCallback(this, 2))
  private val playCoreListener = PlayCoreStateListener(this)

  /**
   * Depth-first, pre-order search: returns the view itself if it is a WebView, otherwise the first
   * WebView found among the children in index order, or null.
   */
  private fun findWebView(view: View): WebView? {
    if (view is WebView) return view
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        val child = view.getChildAt(index)
        val found = findWebView(child)
        if (found != null) return found
      }
    }
    return null
  }

  @JvmName("attachWebView")
  internal fun attachWebView(view: View) {
    // Attaches only once; later calls, including queued retries, return here.
    if (webView != null) {
      return
    }
    val wv = findWebView(view)
    if (wv == null) {
      // Post-increment: attempts 0 through 39 schedule another try after 50 ms, so after 40 misses
      // the search stops silently.
      if (attachRetries++ < 40) {
        window.decorView.postDelayed(MainActivityTask(this, 3), 50)
      }
      return
    }

    webView = wv
    // Reapplies values that arrived before the WebView existed; applyBottomInset reads the stored
    // bottomInset.
    safeAreaInsets?.let { applySafeAreaInsets(it) }
    applyBottomInset(bottomInset)

    // Posts MainActivityTask code 4 at 300, 800 and 1500 ms after attaching.
    val delays = longArrayOf(300L, 800L, 1500L)
    for (delay in delays) {
      wv.postDelayed(MainActivityTask(this, 4), delay)
    }
    // Delivers any FCM token or push tap stored in preferences while no WebView was attached.
    dispatchPendingFcmToken(wv)
    dispatchPendingPush(wv)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Install the Java crash handler once, before super.onCreate(), passing on
    // the previous default handler.
    val crashContext = applicationContext
    // Synchronizing on NativeCrashCapture.INSTANCE with the javaHandlerInstalled flag keeps the
    // handler from being chained twice when the activity is created again in the same process.
    synchronized(NativeCrashCapture.INSTANCE) {
      if (!NativeCrashCapture.javaHandlerInstalled) {
        NativeCrashCapture.javaHandlerInstalled = true
        val handlerContext = crashContext.applicationContext
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(JavaCrashHandler(handlerContext, previousHandler))
      }
    }

    // Edge-to-edge with transparent status bar and scrimmed navigation bar.
    val statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
    // androidx.activity's default navigation bar scrims.
    val navigationBarStyle = SystemBarStyle.auto(Color.argb(0xe6, 0xFF, 0xFF, 0xFF), Color.argb(0x80, 0x1b, 0x1b, 0x1b))
    enableEdgeToEdge(
      statusBarStyle,
      navigationBarStyle,
    )
    val sdk = Build.VERSION.SDK_INT

    super.onCreate(savedInstanceState)

    // Record the most recent crash, native crash or ANR exit newer than the
    // last one already seen.
    if (sdk >= 30) {
      // ApplicationExitInfo needs API 30. Only exits newer than last_exit_timestamp count; the
      // stored value starts at 0, so on a first run any listed crash, native crash or ANR
      // qualifies.
      val appContext = applicationContext.applicationContext
      val prefs = appContext.getSharedPreferences("zalleria_native_diagnostics", Context.MODE_PRIVATE)
      val lastSeenTimestamp = prefs.getLong("last_exit_timestamp", 0L)

      val am = appContext.getSystemService(ActivityManager::class.java)
      if (am != null) {
        // A RuntimeException from the exit-reason query becomes null, which skips the whole check.
        val exits = try {
          WindowHelper.getExitReasons(am, appContext.packageName)
        } catch (error: RuntimeException) {
          null
        }
        // Example: last seen 1000, exits at 900 (crash), 1500 (ANR) and 1800 (crash): 900 is too
        // old and 1800 is newest, so a crash is recorded and 1800 stored.
        val previousCrash = exits
          ?.map { it as ApplicationExitInfo }
          ?.filter { it.timestamp > lastSeenTimestamp }
          ?.filter { it.reason == ApplicationExitInfo.REASON_CRASH ||
                     it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                     it.reason == ApplicationExitInfo.REASON_ANR }
          ?.maxByOrNull { it.timestamp }

        if (previousCrash != null) {
          // A marker not yet taken by consumeNativeDiagnosticMarker, in these same preferences, is
          // left in place instead of being replaced by this exit.
          if (!prefs.contains("pending_marker")) {
            val kind = if (previousCrash.reason == ApplicationExitInfo.REASON_ANR) "hang" else "crash"
            val reasonName = when (previousCrash.reason) {
              ApplicationExitInfo.REASON_CRASH -> "CRASH"
              ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
              ApplicationExitInfo.REASON_ANR -> "ANR"
              else -> previousCrash.reason.toString()
            }
            NativeCrashCapture.recordPendingCrash(
              appContext,
              kind,
              "android_application_exit_info",
              previousCrash.timestamp,
              "reason=$reasonName; status=${previousCrash.status}; importance=${previousCrash.importance}",
            )
          }
          // Advanced even when no marker was recorded, so the same exit is never reported on a
          // later launch.
          prefs.edit().putLong("last_exit_timestamp", previousCrash.timestamp).apply()
        }
      }
    }

    // Notification channels exist from API 26. Each of the four is created only when missing, so
    // an existing channel keeps its settings; together they cover sound with vibration, vibration
    // only, sound only, and neither.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      if (nm != null) {
        if (nm.getNotificationChannel("zalleria_messages") == null) {
          val defaultSoundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
          )
          val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
          val channel = AndroidCompat.createChannel(
            NotificationManager.IMPORTANCE_HIGH,
            "zalleria_messages",
            "zalleria_messages",
          )
          AndroidCompat.setMessageDescription(channel)
          AndroidCompat.enableChannelVibration(channel)
          channel.setSound(defaultSoundUri, audioAttributes)
          nm.createNotificationChannel(channel)
        }

        if (AndroidCompat.getSilentChannel(nm) == null) {
          val channel = AndroidCompat.createChannel(NotificationManager.IMPORTANCE_HIGH, "zalleria_messages_silent", "zalleria_messages_silent")
          AndroidCompat.setSilentChannelDescription(channel)
          AndroidCompat.enableChannelVibration(channel)
          AndroidCompat.disableChannelSound(channel)
          nm.createNotificationChannel(channel)
        }

        if (nm.getNotificationChannel("zalleria_messages_no_vibration") == null) {
          val defaultSoundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
          )
          val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
          val callChannel = AndroidCompat.createChannel(NotificationManager.IMPORTANCE_HIGH, "zalleria_messages_no_vibration", "zalleria_messages_no_vibration")
          AndroidCompat.setMessageDescription(callChannel)
          callChannel.enableVibration(false)
          callChannel.setSound(defaultSoundUri, audioAttributes)
          nm.createNotificationChannel(callChannel)
        }

        if (nm.getNotificationChannel("zalleria_messages_silent_no_vibration") == null) {
          val silentNoVibCh = AndroidCompat.createChannel(NotificationManager.IMPORTANCE_HIGH, "zalleria_messages_silent_no_vibration", "zalleria_messages_silent_no_vibration")
          AndroidCompat.setSilentNoVibrationDescription(silentNoVibCh)
          silentNoVibCh.enableVibration(false)
          AndroidCompat.disableChannelSound(silentNoVibCh)
          nm.createNotificationChannel(silentNoVibCh)
        }
      }
    }

    // On a cold start no WebView is attached yet, so a tapped push is only stored here and is
    // dispatched later by attachWebView or onResume.
    handlePushIntent(intent)
    val decorView = window.decorView
    // Inset changes go to AppUpdateCallback code 3, and MainActivityTask code 2 is posted to the
    // decor view's message queue.
    ViewCompat.setOnApplyWindowInsetsListener(decorView, AppUpdateCallback(this, 3))
    window.decorView.post(MainActivityTask(this, 2))
    // MainActivityTask code 0 runs on its own named thread, only below Android 10 and only when
    // both storage permissions are already granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
      checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED &&
      checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      Thread(
        MainActivityTask(this, 0),
        "zalleria-legacy-export-recovery",
      ).start()
    }
  }

  override fun onResume() {
    super.onResume()
    // Re-sends the stored token and push each time the activity resumes; both return at once while
    // webView is null.
    dispatchPendingFcmToken(webView)
    dispatchPendingPush(webView)
    // Play Core is consulted only after ensurePlayCoreManager has created a manager; the info goes
    // to ResumePendingPlayCoreUpdate on the main thread.
    val manager = playCoreManager ?: return
    val task = manager.appUpdateInfo
    task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, PlayCoreUpdateListener(ResumePendingPlayCoreUpdate(manager, this), 1))
  }

  override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
    var adjustedIntent = intent
    if (intent.action == Intent.ACTION_GET_CONTENT) {
      // Only a video request is moved to the document picker.
      val isVideoRequest =
        intent.type?.startsWith("video/") == true ||
          intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)
            ?.any { it.startsWith("video/") } == true

      if (isVideoRequest) {
        adjustedIntent = Intent(intent).apply {
          action = Intent.ACTION_OPEN_DOCUMENT
          addCategory(Intent.CATEGORY_OPENABLE)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      }
    }
    super.startActivityForResult(adjustedIntent, requestCode, options)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Permission is re-read with hasStoragePermission instead of trusting grantResults, and counts
    // as denied once the activity is being destroyed.
    if (requestCode == ASSET_STORAGE_WRITE_REQUEST_CODE) {
      completeStoragePermissionRequest(
        granted = !destroying && hasStoragePermission(),
      )
    }
  }

  override fun onDestroy() {
    // Set before releasing waiters so a worker entering ensureStorageWritable now fails instead of
    // creating a request that nothing would complete.
    destroying = true
    // Wakes any waiting worker with a denial.
    completeStoragePermissionRequest(false)
    if (playCoreListenerRegistered) {
      val manager = playCoreManager
      if (manager != null) {
        val listener = playCoreListener
        // Same monitor ensurePlayCoreManager holds while registering.
        synchronized(manager) {
          manager.unregisterListener(listener)
        }
      }
      playCoreListenerRegistered = false
    }
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this intent; the push is then dispatched at once if a
    // WebView is attached.
    setIntent(intent)
    handlePushIntent(intent)
    dispatchPendingPush(webView)
  }

  @Keep
  fun cancelUpdateDownload(downloadId: Long) {
    // Ids of zero or below are ignored; positive ids go straight to DownloadManager.remove.
    if (downloadId <= 0L) {
      return
    }
    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId)
  }

  @Keep
  fun completePlayCoreUpdate(): String {
    val manager = ensurePlayCoreManager()
    // The returned value is the installing snapshot; a failure of completeUpdate goes to
    // AppUpdateCallback code 1 on the main thread.
    setPlayCoreStatus("installing")
    val task = manager.completeUpdate()
    task.addOnFailureListener(TaskExecutors.MAIN_THREAD, AppUpdateCallback(this, 1))
    return playCoreStatus
  }

  @Keep
  fun consumeNativeDiagnosticMarker(): String {
    val prefs = applicationContext.applicationContext
      .getSharedPreferences("zalleria_native_diagnostics", Context.MODE_PRIVATE)
    // Read-once: a present marker is removed with commit, so the removal is written before
    // returning; an empty string means there is none.
    val marker = prefs.getString("pending_marker", "") ?: ""
    if (marker.isNotEmpty()) {
      prefs.edit().remove("pending_marker").commit()
    }
    return marker
  }

  @Keep
  @Throws(IOException::class)
  fun copyImageToClipboard(data: ByteArray, filename: String, mimeType: String): String {
    // Limits are checked before any decode or file write: data size first, then a bounds-only
    // decode that reads the header without allocating pixels.
    check(data.size <= 75497472) { "IMAGE_MEMORY_LIMIT" }
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(data, 0, data.size, options)
    // Both the decoded format and the caller's mimeType must be PNG.
    check(options.outMimeType == "image/png" && mimeType == "image/png") { "INVALID_IMAGE" }
    val width = options.outWidth
    val height = options.outHeight
    // The pixel count is computed in Long to avoid Int overflow. Example: 4000 x 4000 = 16,000,000
    // passes; 5000 x 4000 = 20,000,000 fails. Zero or negative sizes mean the header did not
    // decode.
    check(width > 0 && height > 0 && width.toLong() * height <= 16777216L) { "IMAGE_PIXEL_LIMIT" }
    // The clipboard is set on the UI thread, so waiting here from it would deadlock.
    check(Looper.myLooper() != Looper.getMainLooper()) { "IMAGE_COPY_FAILED" }
    val directory = File(cacheDir, "clipboard-images")
    // isDirectory is checked again after mkdirs so another thread creating the folder first still
    // counts as success.
    check(directory.isDirectory || directory.mkdirs() || directory.isDirectory) { "IMAGE_COPY_FAILED" }
    // A random name keeps concurrent copies from sharing a file.
    val file = File(directory, "${UUID.randomUUID()}.png")
    try {
      FileOutputStream(file).use { it.write(data) }
      // FileProvider throws unless a provider with authority packageName.fileprovider covers this
      // cache path.
      val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
      // These three are shared with ClipboardImageTask; the waiter below reads started and sets
      // cancelled only while holding stateLock.
      val stateLock = Any()
      val started = Ref.BooleanRef()
      val cancelled = Ref.BooleanRef()
      val task = FutureTask(ClipboardImageTask(stateLock, this, filename, uri, cancelled, started))
      runOnUiThread(task)
      // An interrupt does not abandon the wait: it is remembered, the wait resumes, and the flag
      // is restored in finally.
      var interrupted = false
      try {
        waiting@ while (true) {
          try {
            // Each interrupted attempt restarts the full 30-second wait.
            task.get(30L, TimeUnit.SECONDS)
            break@waiting
          } catch (error: InterruptedException) {
            interrupted = true
          } catch (error: TimeoutException) {
            // Cancel only if the UI thread has not started the copy yet.
            val cancelledInTime = synchronized(stateLock) {
              if (!started.element) {
                cancelled.element = true
                task.cancel(false)
              } else {
                false
              }
            }
            // This TimeoutException is caught just below and rethrown as IMAGE_COPY_FAILED.
            if (cancelledInTime) throw error
            while (true) {
              try {
                task.get()
                break@waiting
              } catch (retry: InterruptedException) {
                interrupted = true
              }
            }
          }
        }
      } catch (error: Exception) {
        // Timeout, cancellation and failures from the UI-thread task all surface as
        // IMAGE_COPY_FAILED with the cause attached.
        throw IllegalStateException("IMAGE_COPY_FAILED", error)
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt()
        }
      }
    } catch (error: Throwable) {
      // Removes the staged PNG on any failure so nothing is left in the cache.
      file.delete()
      throw error
    }
    // Drop clipboard images older than a day.
    runCatching {
      // runCatching swallows listing or delete failures so a finished copy still returns copied;
      // the new file is excluded even if its timestamp looks old.
      val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1L)
      directory.listFiles()
        ?.filter { it != file && it.isFile && it.lastModified() < cutoff }
        ?.forEach { it.delete() }
    }
    return "copied"
  }

  @Keep
  fun getAndroidFcmToken(): String {
    val token: String?
    try {
      // Tasks.await blocks the calling thread until the token task finishes. Any failure,
      // including a call on the main thread where Tasks.await throws, falls back to the last
      // cached token or an empty string.
      val messaging = FirebaseMessaging.getInstance()
      token = Tasks.await(messaging.token)
      getSharedPreferences("zalleria_push", Context.MODE_PRIVATE).edit()
        .putString("latest_fcm_token", token)
        .apply()
    } catch (error: Throwable) {
      return getSharedPreferences("zalleria_push", Context.MODE_PRIVATE)
        .getString("latest_fcm_token", "") ?: ""
    }
    // A null token returns an empty string.
    return token ?: ""
  }

  @Keep
  fun getInstallerPackageForUpdate(): String {
    try {
      // On API 30+ the initiating installer wins over the installing one; errors and missing
      // values all give an empty string.
      if (Build.VERSION.SDK_INT >= 30) {
        val sourceInfo = packageManager.getInstallSourceInfo(packageName)
        sourceInfo.initiatingPackageName?.let { return it }
        sourceInfo.installingPackageName?.let { return it }
      } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)?.let { return it }
      }
    } catch (error: Throwable) {
    }
    return ""
  }

  @Keep
  fun getPlayCoreUpdateStatus(): String = playCoreStatus

  @Keep
  @Throws(JSONException::class)
  fun getUpdateDownloadStatus(downloadId: Long): String {
    // use closes the cursor on every path. An unknown id yields not_found with zero bytes.
    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
      if (!cursor.moveToFirst()) {
        return buildDownloadStatus("not_found", 0L, 0L, 0)
      }
      // Codes are DownloadManager's STATUS_ constants; any other value maps to unknown.
      val status = when (cursor.getInt(cursor.getColumnIndexOrThrow("status"))) {
        1 -> "pending"
        2 -> "running"
        4 -> "paused"
        8 -> "successful"
        16 -> "failed"
        else -> "unknown"
      }
      return buildDownloadStatus(
        status,
        cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far")),
        cursor.getLong(cursor.getColumnIndexOrThrow("total_size")),
        cursor.getInt(cursor.getColumnIndexOrThrow("reason")),
      )
    }
  }

  @Keep
  fun installDownloadedUpdate(downloadId: Long): String {
    // Without the install-unknown-apps permission the settings screen opens and
    // permission_required is returned; no install is attempted.
    if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
      val settingsIntent = Intent(
        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
        Uri.parse("package:$packageName"),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(settingsIntent)
      return "permission_required"
    }
    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // DownloadManager returns null when the download is not found or not complete.
    val apkUri = manager.getUriForDownloadedFile(downloadId) ?: return "file_unavailable"
    val installIntent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(apkUri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Checked before startActivity, which would otherwise throw ActivityNotFoundException.
    if (installIntent.resolveActivity(packageManager) == null) {
      return "installer_unavailable"
    }
    startActivity(installIntent)
    return "started"
  }

  /**
   * All three save methods run their work through runAssetOperation and cast its result to String.
   */
  @Keep
  fun saveFileToDownloads(sourcePath: String, filename: String, mimeType: String): String =
    runAssetOperation { exportFileToDownloads(sourcePath, filename, mimeType) } as String

  @Keep
  fun saveImageToAlbum(data: ByteArray, filename: String, mimeType: String): String =
    runAssetOperation { writeImageToAlbum(data, filename, mimeType) } as String

  @Keep
  fun saveVideoToAlbum(sourcePath: String, filename: String, mimeType: String): String =
    runAssetOperation { writeVideoToAlbum(sourcePath, filename, mimeType) } as String

  @Keep
  fun startPlayCoreUpdate(immediate: Boolean): String {
    // Set before the first status write so the checking JSON already carries the requested mode.
    immediateUpdate = immediate
    setPlayCoreStatus("checking")
    val manager = ensurePlayCoreManager()
    val task = manager.appUpdateInfo
    val executor = TaskExecutors.MAIN_THREAD
    // Both listeners run on the main thread: success goes to StartPlayCoreUpdate, failure to
    // AppUpdateCallback code 0. The returned value is the checking snapshot.
    task.addOnSuccessListener(executor, PlayCoreUpdateListener(StartPlayCoreUpdate(immediate, this, manager), 0))
    task.addOnFailureListener(executor, AppUpdateCallback(this, 0))
    return playCoreStatus
  }

  @Keep
  fun startUpdateDownload(url: String, version: String): Long {
    val uri = Uri.parse(url)
    // Only https URLs are accepted; anything else throws IllegalArgumentException.
    require(uri.scheme == "https") { "Update URL must use HTTPS" }
    // Characters other than letters, digits, dot, underscore and dash become underscores. Example:
    // version 1.2 beta/3 gives packageName-update-1.2_beta_3.apk.
    val safeVersion = Regex("[^0-9A-Za-z._-]").replace(version, "_")
    val fileName = "$packageName-update-$safeVersion.apk"
    val directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      ?: throw IllegalStateException("Update download directory is unavailable")
    val previous = File(directory, fileName)
    // An older file of the same name is deleted first; if deletion fails, IllegalStateException
    // stops the download.
    check(!previous.exists() || previous.delete()) { "Unable to replace the previous update package" }
    val request = DownloadManager.Request(uri)
      .setTitle("${applicationInfo.loadLabel(packageManager)} v$version")
      .setDescription("Downloading update")
      .setMimeType("application/vnd.android.package-archive")
      .setAllowedOverMetered(true)
      .setAllowedOverRoaming(true)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
      .addRequestHeader(
        "User-Agent",
        "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE +
          ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 " +
          packageName + "-updater/1.0",
      )
      .addRequestHeader("Accept", "*/*")
    // Returns the DownloadManager id that getUpdateDownloadStatus, installDownloadedUpdate and
    // cancelUpdateDownload take.
    return (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
  }

  @Keep
  fun vibrateDevice(pattern: LongArray) {
    // At most 20 timings, each capped at 10 seconds; an empty pattern does nothing. Example: 25
    // entries of 15000 become 20 entries of 10000.
    val timings = pattern.take(20).map { it.coerceAtMost(10000L) }.toLongArray()
    if (timings.isEmpty()) return
    val sdk = Build.VERSION.SDK_INT
    val vibrator: Vibrator? =
      if (sdk >= 31) {
        getSystemService(VibratorManager::class.java)?.defaultVibrator
      } else {
        getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      }
    if (vibrator == null || !vibrator.hasVibrator()) return
    // API 26+ uses a VibrationEffect; older devices take the raw pattern with repeat index -1,
    // which plays it once.
    if (sdk >= 26) {
      vibrator.vibrate(AndroidCompat.createVibrationEffect(timings))
      return
    }
    @Suppress("DEPRECATION")
    vibrator.vibrate(timings, -1)
  }

  private fun buildDownloadStatus(
    status: String,
    downloadedBytes: Long,
    totalBytes: Long,
    reason: Int,
  ): String {
    // Negative byte counts become 0 and progress is a whole percentage capped at 100. Example: 50
    // of 200 bytes gives 25; an unknown total gives 0.
    val downloaded = downloadedBytes.coerceAtLeast(0L)
    val total = totalBytes.coerceAtLeast(0L)
    val progress = if (total > 0L) (100 * downloaded / total).coerceAtMost(100L).toInt() else 0
    val json = JSONObject()
      .put("status", status)
      .put("downloadedBytes", downloaded)
      .put("totalBytes", total)
      .put("progress", if (status == "successful") 100 else progress)
      .put("reason", reason)
    // A successful download also reports 100 progress and whether the app may install packages,
    // which is always true below API 26.
    if (status == "successful") {
      json.put(
        "canInstallPackages",
        Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls(),
      )
    }
    return json.toString()
  }

  private fun exportFileToDownloads(sourcePath: String, filename: String, mimeType: String): String {
    // Both paths are made canonical so .. segments and links cannot escape; the separator is
    // appended so a sibling folder such as asset-transfers2 does not match the prefix.
    val source = File(sourcePath).canonicalFile
    val transferRoot = File(cacheDir, "asset-transfers").canonicalFile
    // Only files staged under the transfer cache may be exported.
    require(source.isFile && source.path.startsWith(transferRoot.path + File.separator)) {
      "Invalid export source"
    }
    val displayName = sanitizeFileName(filename, "attachment")
    // A blank MIME type falls back to application/octet-stream.
    val resolvedMime = if (mimeType.isBlank()) "application/octet-stream" else mimeType
    // API 29+ writes through MediaStore without permission; older releases need the storage
    // permission and a direct file write.
    if (Build.VERSION.SDK_INT >= 29) {
      return writeFileToDownloads(source, displayName, resolvedMime)
    }
    ensureStorageWritable()
    return writeLegacyAssetDownload(source, displayName)
  }

  private fun writeFileToDownloads(source: File, displayName: String, mimeType: String): String {
    // is_pending 1 hides the row from other apps until the bytes are written; it is cleared at the
    // end to publish.
    val values = ContentValues().apply {
      put("_display_name", displayName)
      put("mime_type", mimeType)
      put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/ZalleRia")
      put("is_pending", 1)
    }
    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("Unable to create download")
    try {
      // use returns the block's result, so written is null only when openOutputStream returned
      // null.
      val written = contentResolver.openOutputStream(uri, "w")?.use { output ->
        FileInputStream(source).use { input -> input.copyTo(output) }
        output.flush()
      }
      checkNotNull(written) { "Unable to write download" }
      val publish = ContentValues().apply { put("is_pending", 0) }
      check(contentResolver.update(uri, publish, null, null) > 0) { "Unable to publish download" }
    } catch (error: Throwable) {
      // Any failure deletes the half-made row through ClearDownloadedUri and rethrows the original
      // error.
      cleanUpAndRethrow(error, ClearDownloadedUri(this, uri))
    }
    return uri.toString()
  }

  private fun writeLegacyAssetDownload(source: File, displayName: String): String {
    val directory = File(
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
      "ZalleRia",
    )
    check(directory.isDirectory || directory.mkdirs() || directory.isDirectory) {
      "Unable to create download folder"
    }
    // Journals live in app-private storage; recoverLegacyAssetExports runs on them and the target
    // folder before every new export.
    val journalDir = File(filesDir, "legacy-asset-exports")
    recoverLegacyAssetExports(directory, journalDir)
    val writer = LegacySourceWriter(source)
    // Names containing a path separator are rejected so the file cannot land outside the folder.
    require(!(displayName.isBlank() || '/' in displayName || '\\' in displayName))
    // Tries displayName, then 1-displayName, 2-displayName and so on up to 9999-displayName; if
    // all are taken, IllegalStateException follows.
    for (attempt in 0 until 10000) {
      val name = if (attempt == 0) displayName else "$attempt-$displayName"
      val target = File(directory, name)
      // O_EXCL makes the create fail if the name is taken, so nothing is overwritten.
      val descriptor: FileDescriptor? = synchronized(legacyAssetLock) {
        try {
          Os.open(
            target.absolutePath,
            OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_CLOEXEC,
            OsConstants.S_IRUSR or OsConstants.S_IWUSR or OsConstants.S_IRGRP or OsConstants.S_IROTH,
          )
        } catch (error: ErrnoException) {
          if (error.errno != OsConstants.EEXIST) throw error
          null
        }
      }
      // The name is taken; try the next one.
      if (descriptor == null) continue
      // Held in Refs so LegacyDownloadCleanup sees whichever of stat and journal were set before a
      // failure.
      val stat = Ref.ObjectRef<StructStat>()
      val journal = Ref.ObjectRef<LegacyAssetJournal>()
      var failure: Throwable? = null
      try {
        // The journal is created from fstat of the open descriptor before any bytes are written;
        // then the source is copied and fsynced.
        stat.element = Os.fstat(descriptor)
        journal.element = LegacyAssetJournal(journalDir, target.name, stat.element)
        writer(descriptor)
        Os.fsync(descriptor)
      } catch (error: Throwable) {
        failure = error
      }
      // Close always runs; its error becomes the failure or is added as suppressed to an earlier
      // one.
      try {
        Os.close(descriptor)
      } catch (error: Throwable) {
        val first = failure
        if (first == null) {
          failure = error
        } else {
          first.addSuppressed(error)
        }
      }
      // Only a fully written and closed file is marked saved in its journal.
      if (failure == null) {
        try {
          journal.element?.let {
            it.metadata.put("saved", true)
            it.writeMetadata()
          }
        } catch (error: Throwable) {
          failure = error
        }
      }
      // On any failure LegacyDownloadCleanup runs and the original error is rethrown.
      failure?.let { cleanUpAndRethrow(it, LegacyDownloadCleanup(stat, journal, target)) }
      // Releasing the journal is best-effort; the file is already saved, so its path is returned
      // regardless.
      try {
        journal.element?.release(true)
      } catch (error: Exception) {
      }
      return target.absolutePath
    }
    throw IllegalStateException("Unable to allocate download name")
  }

  private fun writeImageToAlbum(data: ByteArray, filename: String, mimeType: String): String {
    // Empty data is rejected before any permission prompt.
    require(data.isNotEmpty()) { "Image data is empty" }
    ensureStorageWritable()
    // The fallback name uses the current time in milliseconds; a MIME type not starting with
    // image/ becomes image/jpeg.
    val displayName = sanitizeFileName(filename, "zalleria-image-${System.currentTimeMillis()}.jpg")
    val resolvedMime = mimeType.takeIf { it.startsWith("image/") } ?: "image/jpeg"
    val values = ContentValues().apply {
      put("_display_name", displayName)
      put("mime_type", resolvedMime)
    }
    val sdk = Build.VERSION.SDK_INT
    // relative_path and is_pending are set only on API 29+, where the external_primary volume is
    // used; older releases insert into the legacy external collection.
    if (sdk >= 29) {
      values.put("relative_path", Environment.DIRECTORY_PICTURES + "/ZalleRia")
      values.put("is_pending", 1)
    }
    val collection =
      if (sdk >= 29) {
        MediaStore.Images.Media.getContentUri("external_primary")
      } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      }
    val uri = contentResolver.insert(collection, values)
      ?: throw IllegalStateException("Unable to create the image in MediaStore")
    try {
      val written = contentResolver.openOutputStream(uri, "w")?.use { output ->
        output.write(data)
        output.flush()
      }
      checkNotNull(written) { "Unable to open the image output stream" }
      // Publishing is needed only where is_pending was set.
      if (sdk >= 29) {
        val publish = ContentValues().apply { put("is_pending", 0) }
        check(contentResolver.update(uri, publish, null, null) > 0) { "Unable to publish image" }
      }
      return "saved"
    } catch (error: Throwable) {
      // Deletes the inserted row and rethrows on any failure, including a failed publish.
      cleanUpAndRethrow(error, ClearDownloadedUri(this, uri))
    }
  }

  private fun writeVideoToAlbum(sourcePath: String, filename: String, mimeType: String): String {
    val source = File(sourcePath)
    // A missing or zero-length source fails before any permission prompt or MediaStore insert.
    require(source.isFile && source.length() > 0L) { "Video source is missing or empty" }
    ensureStorageWritable()
    val displayName = sanitizeFileName(filename, "zalleria-video-${System.currentTimeMillis()}.mp4")
    // Non-video MIME types fall back to video/mp4; the rest mirrors writeImageToAlbum, streaming
    // the file instead of a byte array.
    val resolvedMime = mimeType.takeIf { it.startsWith("video/") } ?: "video/mp4"
    val values = ContentValues().apply {
      put("_display_name", displayName)
      put("mime_type", resolvedMime)
    }
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= 29) {
      values.put("relative_path", Environment.DIRECTORY_MOVIES + "/ZalleRia")
      values.put("is_pending", 1)
    }
    val collection =
      if (sdk >= 29) {
        MediaStore.Video.Media.getContentUri("external_primary")
      } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
      }
    val uri = contentResolver.insert(collection, values)
      ?: throw IllegalStateException("Unable to create the video in MediaStore")
    try {
      val written = contentResolver.openOutputStream(uri, "w")?.use { output ->
        FileInputStream(source).use { input -> input.copyTo(output) }
        output.flush()
      }
      checkNotNull(written) { "Unable to open the video output stream" }
      if (sdk >= 29) {
        val publish = ContentValues().apply { put("is_pending", 0) }
        check(contentResolver.update(uri, publish, null, null) > 0) { "Unable to publish video" }
      }
      return "saved"
    } catch (error: Throwable) {
      cleanUpAndRethrow(error, ClearDownloadedUri(this, uri))
    }
  }

  /**
   * Both write and read must be granted.
   */
  fun hasStoragePermission(): Boolean =
    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED &&
      checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED

  fun completeStoragePermissionRequest(granted: Boolean) {
    // Completes the latch at most once, so a request already counted down keeps its first answer.
    // The field is cleared either way, so the next caller starts a new request.
    synchronized(lock) {
      val request = storagePermissionRequest
      if (request != null) {
        synchronized(request) {
          if (request.latch.count != 0L) {
            request.granted = granted
            request.latch.countDown()
          }
        }
      }
      storagePermissionRequest = null
    }
  }

  /** Blocks a worker thread until legacy storage permission is granted or denied. */
  internal fun ensureStorageWritable() {
    // Returns at once on Android 10+ or when both permissions are already held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
    if (hasStoragePermission()) return
    // Waiting on the main thread would block the permission result it needs, so that call is
    // refused.
    check(Looper.myLooper() != Looper.getMainLooper()) { "FILE_WRITE_PERMISSION_DENIED" }

    val request: AssetStoragePermissionRequest
    // Under lock, concurrent workers join one request; only the first creates it and posts
    // MainActivityTask code 1 to the UI thread.
    synchronized(lock) {
      check(!destroying) { "FILE_WRITE_PERMISSION_DENIED" }
      request = storagePermissionRequest ?: run {
        AssetStoragePermissionRequest().also {
          storagePermissionRequest = it
          runOnUiThread(MainActivityTask(this, 1))
        }
      }
    }

    // Waits up to 120 seconds; a timeout or a denial throws FILE_WRITE_PERMISSION_DENIED.
    check(
      request.latch.await(120, TimeUnit.SECONDS) &&
        request.granted
    ) { "FILE_WRITE_PERMISSION_DENIED" }
  }

  /** Handle push notification tap intent (cold start + warm start). */
  internal fun handlePushIntent(intent: Intent?) {
    // Without pushPayload or conversationId the intent is ignored and its extras are kept.
    val extras = intent?.extras ?: return
    // Prefer the complete pushPayload when present.
    var payloadStr = extras.getString("pushPayload")?.trim() ?: ""
    if (payloadStr.isEmpty()) {
      val conversationId = extras.getString("conversationId")?.trim() ?: ""
      if (conversationId.isEmpty()) return
      // Build JSON from discrete extras
      payloadStr =
        JSONObject()
          .put("type", extras.getString("type") ?: "chat_message")
          .put("conversationId", conversationId)
          .put("messageId", extras.getString("messageId") ?: "")
          .put("focusMessageId", extras.getString("focusMessageId") ?: "")
          .toString()
    }

    // Clear the extras so they aren't processed again.
    intent.removeExtra("pushPayload")
    intent.removeExtra("conversationId")
    intent.removeExtra("messageId")
    intent.removeExtra("focusMessageId")
    intent.removeExtra("type")
    intent.removeExtra("title")
    intent.removeExtra("body")
    intent.removeExtra("senderId")
    intent.removeExtra("silent")

    // An incoming_call push is not stored as pending_push_open.
    val pushType =
      try {
        // An unparseable payload gets an empty type and is still stored; dispatchPendingPush drops
        // it later.
        JSONObject(payloadStr).optString("type")
      } catch (error: Throwable) {
        ""
      }
    // The extras are already removed, so an incoming_call tap is consumed without being stored.
    if (pushType == "incoming_call") {
      return
    }

    // Debounce: skip if same payload fired within the last 2 seconds
    val now = System.currentTimeMillis()
    val prevPayload = lastPushPayload
    val delta = now - lastPushTime
    // Example: the same payload at 10,000 ms and again at 11,500 ms is skipped; at 12,100 ms it is
    // stored again. A skipped repeat leaves lastPushTime unchanged.
    if (payloadStr == prevPayload && delta < 2000L) return
    lastPushPayload = payloadStr
    lastPushTime = now

    // Overwrites any earlier pending tap, so only the latest waits for dispatchPendingPush.
    val prefs = getSharedPreferences("zalleria_push", Context.MODE_PRIVATE)
    prefs.edit()
      .putString("pending_push_open", payloadStr)
      .apply()
  }

  /**
   * Dispatch the pending push notification to the WebView as a PUSH_NOTIFICATION_OPENED
   * bridge message.
   */
  internal fun dispatchPendingPush(view: WebView?) {
    // Does nothing without a WebView; the payload stays in preferences for a later call.
    view ?: return
    val prefs = getSharedPreferences("zalleria_push", Context.MODE_PRIVATE)
    val pendingPayload = prefs.getString("pending_push_open", "")?.trim() ?: ""
    if (pendingPayload.isEmpty()) return

    // Unparseable and incoming_call payloads are dropped without dispatch.
    val payload =
      try {
        JSONObject(pendingPayload)
      } catch (error: Throwable) {
        // Removing the bad value stops it from being retried on every resume.
        prefs.edit().remove("pending_push_open").apply()
        return
      }
    if (payload.optString("type") == "incoming_call") {
      prefs.edit().remove("pending_push_open").apply()
      return
    }

    val envelope =
      JSONObject()
        .put("type", "PUSH_NOTIFICATION_OPENED")
        .put("payload", payload)
        .toString()

    // JSONObject.quote turns the envelope into a JavaScript string literal; the script returns
    // true only when the bridge receiver exists.
    val script =
      """
      (function(){
        if (window.__NATIVE_BRIDGE_RECEIVE__) {
          window.__NATIVE_BRIDGE_RECEIVE__(${JSONObject.quote(envelope)});
          return true;
        }
        return false;
      })();
      """.trimIndent()

    // The same BridgeScriptTask is posted now and again after 300, 800 and 1600 ms.
    val dispatch = BridgeScriptTask(prefs, view, script)
    view.post(dispatch)

    // Retry dispatch at multiple intervals
    val retryDelays = longArrayOf(300L, 800L, 1600L)
    for (delay in retryDelays) {
      view.postDelayed(dispatch, delay)
    }
  }

  /** Dispatch the pending FCM device token to the WebView as a bridge message */
  internal fun dispatchPendingFcmToken(view: WebView?) {
    // Posted once with no retries; this script returns nothing.
    view ?: return
    val prefs = getSharedPreferences("zalleria_push", Context.MODE_PRIVATE)
    val pendingToken = prefs.getString("pending_fcm_token", "")?.trim() ?: ""
    if (pendingToken.isEmpty()) return

    val envelope =
      JSONObject()
        .put("type", "FCM_TOKEN_REFRESHED")
        .put("payload", JSONObject().put("fcmToken", pendingToken))
        .toString()

    val script =
      """
      (function(){
        if (window.__NATIVE_BRIDGE_RECEIVE__) {
          window.__NATIVE_BRIDGE_RECEIVE__(${JSONObject.quote(envelope)});
        }
      })();
      """.trimIndent()

    view.post(BridgeScriptTask(view, script, prefs))
  }

  fun applySafeAreaInsets(insets: Insets) {
    // Without a WebView nothing is sent; attachWebView calls this again with safeAreaInsets once
    // it finds one.
    val view = webView ?: return
    // Pixels are divided by density to get CSS pixels. Example: a 96 px top inset at density 3.0
    // becomes 32.0px; values appear as Kotlin float text.
    val density = resources.displayMetrics.density
    val top = insets.top / density
    val right = insets.right / density
    val bottom = insets.bottom / density
    val left = insets.left / density
    val script =
      """
      (function(){
        var r=document.documentElement;
        if (!r) return false;
        r.style.setProperty('--safe-area-inset-top','${top}px');
        r.style.setProperty('--safe-area-inset-right','${right}px');
        r.style.setProperty('--safe-area-inset-bottom','${bottom}px');
        r.style.setProperty('--safe-area-inset-left','${left}px');
        if(window.__NATIVE_BRIDGE_RECEIVE__){
          window.__NATIVE_BRIDGE_RECEIVE__(JSON.stringify({
            type:'SAFE_AREA_INSETS',
            payload:{top:${top},right:${right},bottom:${bottom},left:${left}}
          }));
        }
        return true;
      })();
      """.trimIndent()
    view.post(SafeAreaScriptTask(this, view, script))
  }

  @JvmName("applyBottomInset")
  internal fun applyBottomInset(inset: Int) {
    // Stored before the null check so attachWebView can reapply it.
    bottomInset = inset
    val view = webView ?: return
    val param = view.layoutParams
    // Uses the margin when the layout params support it, else bottom padding; either is written
    // only when it changes, avoiding extra layout passes.
    if (param is ViewGroup.MarginLayoutParams) {
      if (param.bottomMargin != inset) {
        param.bottomMargin = inset
        view.layoutParams = param
      }
    } else {
      val currentBottom = view.paddingBottom
      if (currentBottom != inset) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, inset)
      }
    }
    // WebViewTask code 0 is posted after every call, even when nothing changed.
    view.post(WebViewTask(this, view, 0))
  }

  @JvmName("applyKeyboardInset")
  internal fun applyKeyboardInset(view: WebView, inset: Int) {
    val density = resources.displayMetrics.density.toDouble()
    // Guards the divisions; h and viewportHeight are in CSS pixels. Example: 900 px at density
    // 2.625 gives about 342.86. A view not laid out reports 0, which removes
    // --visual-viewport-height.
    if (density <= 0.0) return
    val h = inset / density
    val viewportHeight =
      if (view.height > 0) {
        view.height / density
      } else {
        0.0
      }
    val script =
      """
      (function(){
        var r=document.documentElement;
        if (!r) return false;
        var ime=$h;
        var vh=$viewportHeight;
        r.style.setProperty('--keyboard-height', ime > 0 ? (ime + 'px') : '0px');
        if (ime > 0 && vh > 0) {
          r.style.setProperty('--visual-viewport-height', vh + 'px');
        } else {
          r.style.removeProperty('--visual-viewport-height');
        }
        if (window.__NATIVE_BRIDGE_RECEIVE__) {
          window.__NATIVE_BRIDGE_RECEIVE__(JSON.stringify({
            type:'KEYBOARD_HEIGHT_CHANGED',
            payload:{height: ime}
          }));
        }
        try { window.dispatchEvent(new Event('resize')); } catch (e) {}
        return true;
      })();
      """.trimIndent()
    // The WebView may have been replaced, or the activity finished, since this
    // was scheduled.
    if (webView !== view || isFinishing || isDestroyed) return
    // PageReadyCallback receives the script's result.
    @Suppress("UNCHECKED_CAST")
    view.evaluateJavascript(script, PageReadyCallback(this, view) as ValueCallback<String>)
  }

  internal fun ensurePlayCoreManager(): AppUpdateManager {
    // Created lazily from the application context and cached; the listener is registered at most
    // once until onDestroy unregisters it.
    var manager = playCoreManager
    if (manager == null) {
      val context = applicationContext
      val appContext = context.applicationContext
      manager = AppUpdateManagerFactory.create(appContext ?: context)
      playCoreManager = manager
    }
    if (!playCoreListenerRegistered) {
      val listener = playCoreListener
      synchronized(manager) {
        manager.registerListener(listener)
      }
      playCoreListenerRegistered = true
    }
    return manager
  }

  // runFinalizerSuppressingFailures always rethrows the error; this lets Kotlin see that.
  private fun cleanUpAndRethrow(error: Throwable, cleanup: () -> Any?): Nothing {
    // Return type Nothing lets callers end a catch block with this inside a function that must
    // return a value.
    runFinalizerSuppressingFailures(error, cleanup)
    throw error
  }

  @JvmName("setPlayCoreStatus")
  internal fun setPlayCoreStatus(
    state: String,
    downloadedBytes: Long = 0L,
    totalBytes: Long = 0L,
    errorCode: Int = 0,
    availableVersionCode: Int = 0,
    updatePriority: Int = 0,
    stalenessDays: Int = -1,
  ) {
    // Writes are serialized on the activity's monitor, and readers use the volatile field without
    // locking. Omitted arguments default to zeros and stalenessDays -1.
    synchronized(this) {
      playCoreStatus =
        buildStatusJson(
          state,
          downloadedBytes,
          totalBytes,
          errorCode,
          availableVersionCode,
          updatePriority,
          stalenessDays,
          immediateUpdate,
        )
    }
  }

}
