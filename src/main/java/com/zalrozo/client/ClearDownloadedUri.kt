/*
 * Deletes one content URI through the activity's content resolver, passed as a failure cleanup
 * callback.
 */
package com.zalrozo.client

import android.net.Uri

internal class ClearDownloadedUri(
  private val activity: MainActivity,
  private val uri: Uri,
) : () -> Unit {
  override fun invoke() {
    activity.contentResolver.delete(uri, null, null)
  }
}
