/*
 * Copies an image URI to the clipboard as a Callable, refusing under a shared lock if cancelled or
 * the activity is being destroyed.
 */
package com.zalrozo.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import com.zalrozo.client.MainActivityKt.sanitizeFileName
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

class CopyImageTask(
    val lock: Any,
    val activity: MainActivity,
    val directory: String,
    val imageUri: Uri,
    val cancelState: Ref.BooleanRef,
    val doneState: Ref.BooleanRef,
) : Callable<Unit> {
    override fun call() {
        // Checking the flags and setting doneState in one block makes them one step for other code
        // synchronized on the same lock.
        synchronized(lock) {
            if (cancelState.element || activity.destroying) {
                throw IllegalStateException("IMAGE_COPY_FAILED")
            }
            doneState.element = true
        }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newUri(
            activity.contentResolver,
            sanitizeFileName(directory, "image.png"),
            imageUri,
        )
        // Runs after the lock is released, so doneState is already true here.
        clipboard.setPrimaryClip(clipData)
    }
}
