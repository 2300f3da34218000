/*
 * Undoes the module's OnCreate setup when the module is destroyed, so the service no longer
 * reaches its listeners or context.
 */
package expo.modules.anilovedownloads

import transfer.AppContextHolder
import transfer.TransferRegistry

internal class ModuleDestroyHandler : () -> Unit {
  fun clearCallbacks() {
    TransferRegistry.completionListener = null
    TransferRegistry.progressListener = null
    AppContextHolder.context = null
  }

  override fun invoke() {
    clearCallbacks()
  }
}
