package transfer

import expo.modules.kotlin.Promise

import java.util.concurrent.ConcurrentHashMap

/**
 * The module side's state: promises waiting for their download, and where the service's reports go.
 */
object TransferRegistry {
  // Typed as a Map so that `in` checks keys (ConcurrentHashMap.contains checks values).
  val pendingPromises: MutableMap<String, Promise> = ConcurrentHashMap()

  @Volatile var progressListener: ((String, Long, Long) -> Unit)? = null

  @Volatile
  var completionListener:
    ((String, Int, Map<String, String>, String?, Boolean?, String?, Boolean, Throwable?) -> Unit)? =
    null
}
