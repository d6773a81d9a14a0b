/*
 * Helpers shared by the quick-add tests: forcing an API level, starting the full app, reaching the
 * React host, reading which component an activity shows, draining the main looper, and calling
 * module functions by name. Module calls go through the application's reactHost, so a module can
 * be called only after some React activity has started that host.
 */
package expo.modules.quickadd

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.view.ViewGroup

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.minovo.jot.MainActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs [block] as on API [level], for the branches that Robolectric's SDK 35 skips. */
fun <T> onSdk(level: Int, block: () -> T): T {
  val real = Build.VERSION.SDK_INT
  // SDK_INT is a static final field, changed by reflection. Restoring it in finally keeps a
  // failing block from leaving later code on the wrong level.
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
  try {
    return block()
  } finally {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
  }
}

/** Opens the full app, which starts the React host and the modules it lists. */
fun startReact() = Robolectric.buildActivity(MainActivity::class.java).setup()

val reactHost: ReactHost
  get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

/** The React component whose root view the activity shows. */
fun component(activity: Activity): Any? = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag

/**
 * Robolectric's main looper is paused, so posted work runs only when this is called.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Calls the QuickAdd module's function as JavaScript does. */
fun quickAdd(function: String, vararg args: Any?) = reactHost.call("QuickAdd", function, *args)
