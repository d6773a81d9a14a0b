package expo.modules.quickadd

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.window.SplashScreen

/**
 * Launcher entry activity. It routes based on the user's launcher-target preference (QuickAdd
 * or the full app) and finishes immediately, without a transition animation.
 */
class LaunchRouterActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // launcherTarget reads any missing or unrecognised value as the full app, so only an explicit
    // quickAdd choice routes to QuickAdd.
    if (QuickAddPrefs.launcherTarget(this) == QuickAddPrefs.TARGET_QUICK_ADD) {
      // "appEntry" lets the recorded open tell a launcher entry apart from QuickAdd's default
      // "quickAddEntry".
      startActivity(
        Intent(this, QuickAddActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(QuickAddPrefs.EXTRA_SOURCE, "appEntry")
      )
    } else {
      openFullApp(this)
    }
    finish()
    // Called right after finish so this routing screen closes without an animation.
    overridePendingTransition(0, 0) // no transition
  }

  companion object {
    /**
     * Open (or focus) the full app's MainActivity in a new task. On API 33+ a splash screen
     * style is requested for the starting window.
     */
    fun openFullApp(context: Context) {
      // The caller may be a non-Activity context, which needs FLAG_ACTIVITY_NEW_TASK to start an
      // activity.
      val intent =
        Intent(Intent.ACTION_MAIN)
          .setClassName(context, "${context.packageName}.MainActivity")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val options =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ActivityOptions.makeBasic().apply {
            splashScreenStyle = SplashScreen.SPLASH_SCREEN_STYLE_ICON
          }.toBundle()
        } else null
      context.startActivity(intent, options)
    }
  }
}
