/*
 * Exposes the quick-add screen's controls to JavaScript as the "QuickAdd" Expo module. Several
 * functions share static state on QuickAddActivity and reach the live activity through
 * QuickAddActivity.current, posting UI work to its UI thread. Setup and preference calls are
 * handed to QuickAddSetup, QuickAddPrefs and LaunchRouterActivity. The blur callback is installed
 * when the module is created and cleared when it is destroyed, so blur events reach JavaScript
 * only while the module exists.
 */
package expo.modules.quickadd

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class QuickAddModule : Module() {
  override fun definition(): ModuleDefinitionData =
      ModuleDefinition {
        Name("QuickAdd")

        Events("onBlurChange")

        // Forwards each blur state change from the activity as an onBlurChange event carrying an
        // "enabled" flag.
        OnCreate { QuickAddActivity.onBlurChanged = { enabled -> sendEvent("onBlurChange", mapOf("enabled" to enabled)) } }
        // Clearing the callback stops the activity from sending events through a destroyed module.
        OnDestroy { QuickAddActivity.onBlurChanged = null }

        Function("close") {
          // Does nothing when no quick-add activity is held, and finish is posted to that
          // activity's UI thread.
          QuickAddActivity.current?.get()?.let { activity -> activity.runOnUiThread { activity.finish() } }
          null
        }

        // The radius is written to the shared field even when no activity is open. The return
        // value reports whether the system allows cross-window blur, not whether blur was applied.
        Function("setBlurRadius") { dp: Double ->
          QuickAddActivity.blurRadiusDp = dp.toFloat()
          QuickAddActivity.current?.get()?.let { activity -> activity.runOnUiThread { activity.applyBlur() } }
          isBlurEnabled()
        }

        Function("isBlurEnabled") { isBlurEnabled() }

        Function("uptime") { SystemClock.uptimeMillis().toDouble() }

        // Returns null until QuickAddActivity has recorded an open.
        Function("getOpenInfo") {
          QuickAddActivity.lastOpen?.let {
            mapOf(
                "createdAt" to it.createdAt,
                "processStartAt" to it.processStartAt,
                "warm" to it.warm,
            )
          }
        }

        Function("deviceMaker") { QuickAddSetup.deviceMaker() }

        AsyncFunction("requestAddTile") { promise: Promise ->
          val activity = appContext.currentActivity ?: appContext.reactContext
          // Falls back to the React context when no activity is in front, and resolves "error"
          // only when neither exists.
          if (activity == null) { promise.resolve("error"); return@AsyncFunction }
          QuickAddSetup.requestAddTile(activity) { promise.resolve(it) }
        }

        Function("requestPinShortcut") {
          val activity = appContext.currentActivity ?: appContext.reactContext
          // Returns "error" when neither an activity nor a context is available.
          activity?.let { QuickAddSetup.requestPinShortcut(it) } ?: "error"
        }

        Function("publishDynamicShortcut") { appContext.reactContext?.let { QuickAddSetup.publishDynamicShortcut(it) } ?: false }

        Function("openSideKeySettings") {
          val activity = appContext.currentActivity ?: appContext.reactContext
          activity?.let { QuickAddSetup.openGestureSettings(it) } ?: "none"
        }

        Function("getSetupState") {
          // Each flag defaults to false when the React context is missing.
          val ctx = appContext.reactContext
          mapOf(
              "tileAdded" to (ctx?.let { QuickAddPrefs.tileAdded(it) } ?: false),
              "iconPinned" to (ctx?.let { QuickAddSetup.isIconPinned(it) } ?: false),
          )
        }

        Function("getLauncherTarget") { appContext.reactContext?.let { QuickAddPrefs.launcherTarget(it) } ?: "app" }
        Function("setLauncherTarget") { target: String ->
          appContext.reactContext?.let { QuickAddPrefs.setLauncherTarget(it, target) }
          null
        }

        Function("openFullApp") {
          // Opens the full app first, then finishes any open quick-add activity. Without a
          // context, neither step happens.
          appContext.reactContext?.let {
            LaunchRouterActivity.openFullApp(it)
            QuickAddActivity.current?.get()?.let { a -> a.runOnUiThread { a.finish() } }
          }
          null
        }

        Function("getLastQuickAddOpen") { appContext.reactContext?.let { QuickAddPrefs.lastOpen(it) } }

        Function("logTiming") { msg: String -> Log.i("QuickAddTiming", msg) }
      }

  private fun isBlurEnabled(): Boolean {
    // Cross-window blur needs Android 12 (API 31). On older versions, or when there is no context
    // or window manager, this reports false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    return appContext.reactContext
        ?.getSystemService(WindowManager::class.java)
        ?.isCrossWindowBlurEnabled
        ?: false
  }
}
