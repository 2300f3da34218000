package transfer

import android.content.Context

/** The module's Android context, set on OnCreate and cleared on OnDestroy. */
object AppContextHolder {
  @Volatile var context: Context? = null
}
