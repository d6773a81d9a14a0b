// Stand-in for Expo's module context and promise (Expo can't be had here).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import com.facebook.react.ReactHost

class AppContext(internal val host: ReactHost) {
  val reactContext: Context?
    get() = host.currentReactContext
  val currentActivity: Activity?
    get() = host.currentActivity
}

/** Resolves to the caller that JavaScript's place gave. */
class Promise(private val then: (Any?) -> Unit) {
  /**
   * Only resolve exists here; Expo's Promise also has reject.
   */
  fun resolve(value: Any?) = then(value)
}
