/*
 * Settles the pending Expo promise of a finished transfer: invoke passes the service's callback to
 * completeTransfer, which takes the promise stored under the id out of TransferRegistry, then
 * rejects it on a thrown error or resolves it with the outcome.
 */
package expo.modules.anilovedownloads

import transfer.TransferRegistry

internal object DownloadCompletionListener :
  (String, Int, Map<String, String>, String?, Boolean?, String?, Boolean, Throwable?) -> Unit {
  fun completeTransfer(
    id: String,
    status: Int,
    headers: Map<String, String>,
    errorCode: String?,
    retryable: Boolean?,
    errorMessage: String?,
    restartedFromZero: Boolean,
    error: Throwable?
  ) {
    // Removing the entry settles each promise at most once, and an unknown or repeated id returns
    // quietly.
    val promise = TransferRegistry.pendingPromises.remove(id) ?: return
    if (error != null) {
      promise.reject("E_OFFLINE_DOWNLOAD", "The media transfer failed.", error)
      return
    }

    // A failure reported through errorCode still resolves, not rejects.
    promise.resolve(
      mapOf(
        "status" to status,
        "headers" to headers,
        "errorCode" to errorCode,
        "retryable" to retryable,
        "errorMessage" to errorMessage,
        "restartedFromZero" to restartedFromZero
      )
    )
  }

  override fun invoke(
    id: String,
    status: Int,
    headers: Map<String, String>,
    errorCode: String?,
    retryable: Boolean?,
    errorMessage: String?,
    restartedFromZero: Boolean,
    error: Throwable?
  ) {
    completeTransfer(id, status, headers, errorCode, retryable, errorMessage, restartedFromZero, error)
  }
}
