// Stand-in for the Expo modules runtime (expo-modules-core, served only as sources for a Gradle
// Android build): the base class of a module and the app context that the host gives it. Not the
// real package.
package expo.modules.kotlin.modules

import android.content.Context
import android.os.Bundle

/** What the host gives a module: the Android context and where its events go. */
class AppContext(val reactContext: Context?, val eventSink: (String, Bundle) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Bundle) {
    appContext.eventSink(name, body)
  }
}
