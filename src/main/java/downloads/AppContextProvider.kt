/*
 * Gives the downloads code the context that AppContextHolder holds, or null when none is set.
 */
package downloads

import android.content.Context

import transfer.AppContextHolder

object AppContextProvider {
  fun currentContext(): Context? = AppContextHolder.context
}
