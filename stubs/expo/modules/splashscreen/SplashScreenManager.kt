// Stand-in for expo-splash-screen (Expo can't be had here): it keeps the activity it was
// registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredOn: Activity? = null
    private set

  /**
   * Only records the activity; expo-splash-screen installs the splash screen on it.
   */
  fun registerOnActivity(activity: Activity) {
    registeredOn = activity
  }
}
