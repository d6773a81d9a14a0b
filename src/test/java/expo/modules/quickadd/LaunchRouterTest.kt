/*
 * Tests the launcher entry, LaunchRouterActivity, which hands off either to MainActivity or to the
 * quick-add sheet according to the stored launcher target, then finishes. It also tests the module
 * functions that store that target. A stored value is read through the same "quick_add"
 * preferences file that the tests write directly.
 */
package expo.modules.quickadd

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.window.SplashScreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchRouterTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * setup() drives the activity from create through resume, so whatever the router starts is
   * recorded by the time get() returns.
   */
  private fun launch() = Robolectric.buildActivity(LaunchRouterActivity::class.java).setup().get()

  @Test
  fun launcherOpensFullAppInNewTaskAndFinishesWithoutAnimation() {
    val router = launch()
    // Activity.startActivity(intent, options) goes through startActivityForResult with request
    // code -1. The options the router passed are therefore found only on this record.
    val started = shadowOf(router).nextStartedActivityForResult
    assertEquals("com.minovo.jot.MainActivity", started.intent.component!!.className)
    assertTrue(started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertEquals(SplashScreen.SPLASH_SCREEN_STYLE_ICON, ActivityOptions.fromBundle(started.options).splashScreenStyle)
    assertTrue(router.isFinishing)
    // Zero enter and exit animation ids mean no transition is shown as the router leaves.
    assertEquals(0, shadowOf(router).pendingTransitionEnterAnimationResourceId)
    assertEquals(0, shadowOf(router).pendingTransitionExitAnimationResourceId)
  }

  @Test
  fun launcherOpensQuickAddWhenChosen() {
    QuickAddPrefs.setLauncherTarget(app, QuickAddPrefs.TARGET_QUICK_ADD)
    val router = launch()
    val started = shadowOf(router).nextStartedActivity
    assertEquals(QuickAddActivity::class.java.name, started.component!!.className)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertEquals("appEntry", started.getStringExtra(QuickAddPrefs.EXTRA_SOURCE))
    assertTrue(router.isFinishing)
  }

  @Test
  fun moduleStoresLauncherTargetAndAnythingElseAsApp() {
    startReact()
    assertEquals("app", quickAdd("getLauncherTarget"))
    quickAdd("setLauncherTarget", "quickAdd")
    assertEquals("quickAdd", quickAdd("getLauncherTarget"))
    // An unknown value is stored as "app", not kept, so reading it back gives the default.
    quickAdd("setLauncherTarget", "settings")
    val stored = app.getSharedPreferences("quick_add", Context.MODE_PRIVATE).getString("launcherTarget", null)
    assertEquals("app", stored)
    assertEquals("app", quickAdd("getLauncherTarget"))
  }

  @Test
  fun unknownStoredTargetOpensFullAppWithoutSplashStyleBeforeApi33() {
    // A value differing only in case, written without the module, must still count as unknown.
    // commit() writes it before the launch reads it.
    app.getSharedPreferences("quick_add", Context.MODE_PRIVATE).edit().putString("launcherTarget", "QUICKADD").commit()
    // ActivityOptions.setSplashScreenStyle came in API 33, so at 32 no options Bundle is passed.
    val started = onSdk(32) { shadowOf(launch()).nextStartedActivityForResult }
    assertEquals("com.minovo.jot.MainActivity", started.intent.component!!.className)
    assertNull(started.options)
  }
}
