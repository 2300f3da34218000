/*
 * Exposes download and cancel to JavaScript and connects the shared TransferRegistry to this
 * module. OnCreate installs the progress and completion listeners and the context. download checks
 * its arguments, stores the promise under the id and starts the foreground service, and the
 * service later settles that promise through the completion listener. ModuleDestroyHandler clears
 * these connections again.
 */
package expo.modules.anilovedownloads

import android.content.Intent
import android.os.Bundle

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import transfer.AppContextHolder
import transfer.TransferRegistry

class GaltalioDownloadsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GaltalioDownloads")

    Events("onDownloadProgress")

    OnCreate {
      // The service reports progress and completion through these listeners.
      AppContextHolder.context = appContext.reactContext
      TransferRegistry.progressListener = DownloadProgressListener(this@GaltalioDownloadsModule)
      TransferRegistry.completionListener = DownloadCompletionListener
    }

    OnDestroy(ModuleDestroyHandler())

    AsyncFunction("download") { downloadId: String, contentUrl: String, contentHeaders: Map<String, String>, destinationUri: String, resumeOffset: Double, promise: Promise ->
      val context = appContext.reactContext
        ?: throw IllegalStateException("Application context is unavailable.")

      // Ids must be non-blank, at most 128 characters long and not already pending, because a
      // second promise stored under the same id would overwrite the first in the registry.
      require(downloadId.isNotBlank() && downloadId.length <= 128 && downloadId !in TransferRegistry.pendingPromises) {
        "Invalid or duplicate transfer identifier."
      }
      // The offset must be a non-negative whole number: 1024.5 truncates to 1024 and fails the
      // comparison, and NaN fails the sign check.
      require(resumeOffset >= 0 && resumeOffset.toLong().toDouble() == resumeOffset) {
        "Invalid transfer offset."
      }

      val intent = Intent(context, GaltalioDownloadService::class.java).apply {
        putExtra("downloadId", downloadId)
        putExtra("contentUrl", contentUrl)
        // Headers reach the service as a Bundle of strings.
        putExtra("contentHeaders", Bundle().apply {
          for ((key, value) in contentHeaders) {
            putString(key, value)
          }
        })
        putExtra("destinationUri", destinationUri)
        putExtra("resumeOffset", resumeOffset.toLong())
      }

      // Settled by DownloadCompletionListener once the service finishes.
      TransferRegistry.pendingPromises[downloadId] = promise

      try {
        context.startForegroundService(intent)
      } catch (error: Throwable) {
        // The service never started, so nothing will settle the pending promise.
        TransferRegistry.pendingPromises.remove(downloadId)
        throw error
      }
    }

    Function("cancel") { downloadId: String ->
      GaltalioDownloadService.cancelDownload(downloadId)
    }
  }
}
