// Stand-in for React Native's application, host and delegate types (React Native can't be had
// here). The host starts once, creating the Expo modules that autolinking lists, and in
// JavaScript's place calls their functions by name and receives the events they send.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

import org.json.JSONObject

interface ReactApplication {
  val reactHost: ReactHost
}

/**
 * currentReactContext holds the plain application context in this stub, where React Native's host
 * gives a ReactContext.
 */
class ReactHost(private val context: Context, private val packages: List<String>) {
  /** Not null once the host has started. */
  var currentReactContext: Context? = null
    private set

  /** The React activity on screen. */
  internal var currentActivity: Activity? = null

  /** Receives each event a module sends: its name and body. */
  var onEvent: ((String, Map<String, Any?>) -> Unit)? = null

  private val modules = HashMap<String, ModuleDefinitionData>()

  internal fun start() {
    if (currentReactContext != null) return
    currentReactContext = context
    for (name in packages) {
      val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(this)
      val definition = module.definition()
      modules[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  /** Calls a module's Function, as JavaScript does, and returns its result. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
      modules.getValue(module).functions.getValue(function)(args)

  /** Calls a module's AsyncFunction; its Promise resolves to [then]. */
  fun callAsync(module: String, function: String, then: (Any?) -> Unit) =
      modules.getValue(module).asyncFunctions.getValue(function)(Promise(then))
}

/** Starts the app's React host and shows a plain root view, tagged with the component's name. */
open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    host.start()
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onResume() {
    host.currentActivity = activity
  }

  open fun onDestroy() {
    if (host.currentActivity === activity) host.currentActivity = null
  }
}

object ReactNativeApplicationEntryPoint {
  /** The context React Native was loaded with. */
  var loadedBy: Context? = null
    private set

  /**
   * Only records the context in this stub; React Native's loadReactNative loads its native
   * libraries.
   */
  fun loadReactNative(context: Context) {
    loadedBy = context
  }
}

/** The autolinked packages: the Expo modules that expo-module.config.json lists for Android. */
class PackageList(application: Application) {
  val packages: List<String> =
      JSONObject(application.classLoader.getResource("expo-module.config.json").readText())
          .getJSONObject("android")
          .getJSONArray("modules")
          .let { modules -> List(modules.length()) { modules.getString(it) } }
}
