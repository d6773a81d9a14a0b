/*
 * Tests the quick-add sheet, QuickAddActivity: the component it loads, the record kept for each
 * open, its window behaviour, and the module functions that drive it from JavaScript.
 * QuickAddActivity keeps static state (blurRadiusDp, lastOpen, current) that outlives one test.
 * The OS blur setting also lives in the process-wide CrossWindowBlurListeners, so resetStatics
 * puts both back after every test. setOsBlur feeds a setting change into that singleton as the
 * system would, which is how the sheet hears about blur without a real compositor.
 */
package expo.modules.quickadd

import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.CrossWindowBlurListeners
import android.view.ICrossWindowBlurEnabledListener
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

import com.minovo.jot.MainActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class QuickAddActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Defaults to no source extra, which the sheet records as "quickAddEntry".
   */
  private fun open(source: String? = null) =
      Robolectric.buildActivity(QuickAddActivity::class.java, sheetIntent(source)).setup()

  /**
   * Puts the extra only when one is given, so open() exercises a missing extra rather than a null
   * one.
   */
  private fun sheetIntent(source: String?) =
      Intent(app, QuickAddActivity::class.java).apply { source?.let { putExtra(QuickAddPrefs.EXTRA_SOURCE, it) } }

  /** The device's cross-window blur setting, as the OS reports a change of it. */
  private fun setOsBlur(enabled: Boolean) {
    val listeners = CrossWindowBlurListeners.getInstance()
    listeners.isCrossWindowBlurEnabled // registers with the OS first, as the first caller does
    // mListenerInternal is the callback the OS calls. Invoking it directly sends the change down
    // the same path, and idle() runs the listener callbacks posted to the main looper.
    ReflectionHelpers.getField<ICrossWindowBlurEnabledListener>(listeners, "mListenerInternal")
        .onCrossWindowBlurEnabledChanged(enabled)
    idle()
  }

  /**
   * FLAG_BLUR_BEHIND on the window attributes marks blur as on. The radius is checked separately.
   */
  private fun blurBehind(activity: QuickAddActivity) =
      activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND != 0

  @After
  fun resetStatics() {
    QuickAddActivity.blurRadiusDp = 0f
    setOsBlur(false)
  }

  @Test
  fun sheetLoadsQuickAddAndRecordsEachOpen() {
    // Read before opening, so createdAt must fall at or after it on the same uptime clock.
    val before = SystemClock.uptimeMillis()
    val controller = open("tile")
    val activity = controller.get()
    assertEquals("QuickAdd", component(activity))
    val info = QuickAddActivity.lastOpen!!
    assertTrue(info.createdAt >= before)
    assertEquals(Process.getStartUptimeMillis(), info.processStartAt)
    // React was not yet running when this sheet was created, so the open counts as cold.
    assertFalse(info.warm)
    assertSame(activity, QuickAddActivity.current!!.get())
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
    // The stored source and count are checked only after queued main-looper work has run.
    idle()
    assertEquals("tile", QuickAddPrefs.lastOpen(app)!!["source"])
    assertEquals(1, QuickAddPrefs.lastOpen(app)!!["count"])

    controller.newIntent(sheetIntent("shortcut"))
    idle()
    assertEquals("shortcut", QuickAddPrefs.lastOpen(app)!!["source"])
    // The count goes from 1 to 2 because a new intent to the live sheet counts as another open and
    // replaces the source.
    assertEquals(2, QuickAddPrefs.lastOpen(app)!!["count"])

    controller.destroy()
    assertNull(QuickAddActivity.current)
  }

  @Test
  fun openWithoutSourceIsQuickAddEntryAndWarmOnceReactRuns() {
    val first = open()
    idle()
    assertEquals("quickAddEntry", QuickAddPrefs.lastOpen(app)!!["source"])
    val second = open()
    // The first open started React, so the second finds it running and counts as warm.
    assertTrue(QuickAddActivity.lastOpen!!.warm)
    // Destroying an older sheet leaves the newer one current.
    first.destroy()
    assertSame(second.get(), QuickAddActivity.current!!.get())
  }

  @Test
  fun blurFollowsRadiusAndOsStateAndReachesModuleEvent() {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    QuickAddActivity.blurRadiusDp = 12f
    val activity = open().get()
    // Replaces any earlier listener, so only events sent from here on are captured.
    reactHost.onEvent = { name, body -> events += name to body }
    // The OS reports blur as off until setOsBlur(true), so a radius alone does not turn it on.
    assertFalse(blurBehind(activity))

    setOsBlur(true)
    assertTrue(blurBehind(activity))
    // The expected pixels are truncated like the radius. For example, 12 dp at density 1.5 would
    // give 18.
    val px = (12f * activity.resources.displayMetrics.density).toInt()
    assertEquals(px, activity.window.attributes.blurBehindRadius)
    assertEquals("onBlurChange" to mapOf("enabled" to true), events.last())

    // Under one pixel turns blur off.
    QuickAddActivity.blurRadiusDp = 0.9f / activity.resources.displayMetrics.density
    activity.applyBlur()
    assertFalse(blurBehind(activity))

    QuickAddActivity.blurRadiusDp = 12f
    activity.applyBlur()
    // Switching the OS setting off clears blur even with a usable radius, and the module sends the
    // change as an event.
    setOsBlur(false)
    assertFalse(blurBehind(activity))
    assertEquals("onBlurChange" to mapOf("enabled" to false), events.last())
  }

  @Test
  fun moduleSetsBlurRadiusOnLiveSheet() {
    val activity = open().get()
    setOsBlur(true)
    // Returns true here with a live sheet. idle() then lets the new radius reach the window.
    assertEquals(true, quickAdd("setBlurRadius", 8.0))
    idle()
    assertTrue(blurBehind(activity))
    assertEquals(8f, QuickAddActivity.blurRadiusDp)
    assertEquals(true, quickAdd("isBlurEnabled"))
    setOsBlur(false)
    assertEquals(false, quickAdd("isBlurEnabled"))
  }

  @Test
  fun moduleClosesSheetOrOpensFullAppThenCloses() {
    val sheet = open().get()
    // No startReact is needed, because opening the sheet already started the host and created the
    // module.
    quickAdd("close")
    idle()
    assertTrue(sheet.isFinishing)

    val next = open().get()
    quickAdd("openFullApp")
    idle()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertTrue(next.isFinishing)
  }

  @Test
  fun moduleReportsUptimeOpensAndLogsTiming() {
    // lastOpen is static and earlier tests may have set it, so it is cleared to test the empty
    // case.
    QuickAddActivity.lastOpen = null
    startReact()
    assertNull(quickAdd("getOpenInfo"))
    assertNull(quickAdd("getLastQuickAddOpen"))
    open("tile")
    idle()
    val info = QuickAddActivity.lastOpen!!
    // warm is true because startReact had the host running before the sheet opened.
    assertEquals(
        mapOf("createdAt" to info.createdAt, "processStartAt" to info.processStartAt, "warm" to true),
        quickAdd("getOpenInfo"))
    val last = quickAdd("getLastQuickAddOpen") as Map<*, *>
    assertEquals(listOf("tile", 1), listOf(last["source"], last["count"]))
    assertNotEquals(0.0, last["at"])
    // Robolectric's clock does not advance on its own, so uptime equals the value read here.
    assertEquals(SystemClock.uptimeMillis().toDouble(), quickAdd("uptime"))
    quickAdd("logTiming", "first frame 120ms")
    // ShadowLog keeps every Log call, so the test can find the INFO line under the QuickAddTiming
    // tag.
    assertTrue(ShadowLog.getLogsForTag("QuickAddTiming").any { it.type == Log.INFO && it.msg == "first frame 120ms" })
  }

  @Test
  fun belowApi31NoBlurAndBelowApi30NavigationFlags() {
    QuickAddActivity.blurRadiusDp = 12f
    // Blur is fully on before the level drops, so only the API level can turn it off.
    setOsBlur(true)
    // Cross-window blur came in API 31 and WindowInsetsController in API 30. At 29 the sheet must
    // therefore hide navigation through systemUiVisibility flags.
    onSdk(29) {
      val activity = open().get()
      assertFalse(blurBehind(activity))
      assertEquals(false, quickAdd("isBlurEnabled"))
      val flags = activity.window.decorView.systemUiVisibility
      assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
      assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
  }
}
