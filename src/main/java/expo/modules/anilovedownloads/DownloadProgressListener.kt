/*
 * Forwards transfer progress from the service to JavaScript as one onDownloadProgress event per
 * invoke call, keyed by transfer id.
 */
package expo.modules.anilovedownloads

import android.os.Bundle

internal class DownloadProgressListener(private val module: GaltalioDownloadsModule) : (String, Long, Long) -> Unit {
  fun sendProgress(id: String, bytesWritten: Long, totalBytes: Long) {
    module.sendEvent(
      "onDownloadProgress",
      Bundle().apply {
        putString("id", id)
        // Byte counts are sent as doubles, which are exact up to 2^53.
        putDouble("bytesWritten", bytesWritten.toDouble())
        putDouble("totalBytes", totalBytes.toDouble())
      }
    )
  }

  override fun invoke(id: String, bytesWritten: Long, totalBytes: Long) {
    sendProgress(id, bytesWritten, totalBytes)
  }
}
