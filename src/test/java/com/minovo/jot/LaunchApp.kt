/*
 * Runs as a test only so that Robolectric can act as the device. It asserts nothing, and its
 * result is the printed line.
 */
package com.minovo.jot

import android.app.Activity

import expo.modules.quickadd.QuickAddPrefs
import expo.modules.quickadd.component

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its launcher does, with Robolectric as the device (README's start command):
 * resolves the manifest's MAIN/LAUNCHER activity, starts it, follows each activity started from
 * there until one stays open, and prints that screen and the React component it loaded.
 * `-DlauncherTarget=quickAdd` stores that launcher target first, through QuickAddPrefs as the
 * module's setLauncherTarget does.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication()
    // Stored before any activity starts, so the first activity already sees the chosen target.
    System.getProperty("launcherTarget")?.let { QuickAddPrefs.setLauncherTarget(app, it) }
    var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    var activity: Activity? = null
    while (intent != null) {
      // The !! holds because getLaunchIntentForPackage gives an intent that names an explicit
      // component.
      val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
      activity = Robolectric.buildActivity(screen, intent).setup().get()
      // Only a finishing activity hands on to the next one. If it started nothing, the loop ends
      // and the finishing activity is the one printed.
      intent = if (activity.isFinishing) shadowOf(app).nextStartedActivity else null
    }
    // activity!! throws when the package has no launcher activity, because the loop then never
    // runs.
    println("On screen: ${activity!!.javaClass.name}, React component \"${component(activity)}\"")
  }
}
