package downloads

import expo.modules.kotlin.Promise

import transfer.TransferRegistry

/**
 * The service side of TransferRegistry: reports go to the module's listeners and are dropped when
 * none is set.
 */
object DownloadRegistry {
  fun reportProgress(id: String, bytesWritten: Long, totalBytes: Long) {
    TransferRegistry.progressListener?.invoke(id, bytesWritten, totalBytes)
  }

  fun reportResult(
    downloadId: String,
    statusCode: Int,
    headers: Map<String, String>,
    errorCode: String? = null,
    retryable: Boolean? = null,
    message: String? = null,
    restartedFromZero: Boolean = false
  ) {
    TransferRegistry.completionListener?.invoke(
      downloadId, statusCode, headers, errorCode, retryable, message, restartedFromZero, null
    )
  }

  fun reportFailure(id: String, error: Throwable) {
    TransferRegistry.completionListener
      ?.invoke(id, 0, emptyMap(), null, null, error.message, false, error)
  }

  /** The downloads still in flight: those whose promise is pending. */
  fun activeDownloads(): Map<String, Promise> = TransferRegistry.pendingPromises
}
