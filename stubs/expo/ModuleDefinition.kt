// Stand-in for the Expo modules runtime (expo-modules-core, served only as sources for a Gradle
// Android build): the module definition DSL, and what the host calls on it. Not the real package.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  // The JS-side module name and event names; the stand-in host delivers every event it is sent.
  fun Name(name: String) {}

  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <P0, P1, P2, P3, P4> AsyncFunction(
    name: String,
    body: (P0, P1, P2, P3, P4, Promise) -> Unit
  ) {
    asyncFunctions[name] = { args, promise ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, promise)
    }
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun create() = onCreate()

  fun destroy() = onDestroy()

  /** As in the real host, an exception thrown by the function's body rejects its promise. */
  fun callAsync(name: String, args: List<Any?>, promise: Promise) {
    try {
      asyncFunctions.getValue(name)(args, promise)
    } catch (error: Throwable) {
      promise.reject("ERR_ASYNC_FUNCTION", error.message, error)
    }
  }

  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}
