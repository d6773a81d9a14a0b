// Stand-in for Expo's core entry points (Expo can't be had here): the host factory, the delegate
// wrapper that hands on to the delegate it wraps, and the application lifecycle dispatcher.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
    activity: Activity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()
}

object ApplicationLifecycleDispatcher {
  /** The application Expo was told of, and the last configuration it changed to. */
  var createdApplication: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  /**
   * Only records the application; Expo's dispatcher passes it on to each package's application
   * lifecycle listeners.
   */
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
