// Stand-in for the Expo modules runtime (expo-modules-core, served only as sources for a Gradle
// Android build): the promise that the host hands to an AsyncFunction. Not the real package.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

class Promise {
  /** What the JS side receives: the resolved value, or the rejection as an exception. */
  val settled = CompletableFuture<Any?>()

  fun resolve(value: Any?) {
    settled.complete(value)
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled.completeExceptionally(Exception("$code: $message", cause))
  }
}
