/*
 * Tests the quick-add entry points that live outside the app: the Quick Settings tile service, the
 * pinned and dynamic launcher shortcuts, and the QuickAdd module functions that set them up. Two
 * shadows supply system UI that Robolectric lacks. TileDialogShadow answers the add-tile request
 * with a preset code, and QsPanelShadow sends the PendingIntent that a tile click hands over.
 * Module tests first call startReact so the host creates the module, then call it by name. Calls
 * made straight on QuickAddTileService or QuickAddSetup need no React.
 */
package expo.modules.quickadd

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import java.util.concurrent.Executor
import java.util.function.Consumer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowShortcutManager
import org.robolectric.shadows.ShadowTileService

/** The device's add-tile dialog, which Robolectric lacks: the user gives [answer]. */
@Implements(StatusBarManager::class)
class TileDialogShadow {
  @Implementation
  fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
    // The callback runs on the executor the caller passed, as on a device. requestAddTile then
    // idles the main looper, so an executor that posts there has finished before the result is
    // read.
    executor.execute { callback.accept(answer) }
  }

  companion object {
    /**
     * The code the dialog returns. Tests set it before each request, and it starts as the user
     * declining.
     */
    var answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED
  }
}

/** The Quick Settings panel's part that Robolectric lacks: it carries out the PendingIntent. */
@Implements(TileService::class)
class QsPanelShadow : ShadowTileService() {
  @Implementation
  fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TileDialogShadow::class, QsPanelShadow::class])
class EntryPointsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so every use looks the system service up again instead of keeping one.
   */
  private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!

  /**
   * FLAG_NO_CREATE gives an existing matching PendingIntent or null. This therefore tells whether
   * code under test made one for QuickAddActivity. Matching ignores extras but needs the same
   * request code, 0.
   */
  private fun sheetPendingIntent() =
      PendingIntent.getActivity(app, 0, Intent(app, QuickAddActivity::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

  /**
   * Drains the main looper after the call so that the dialog callback and the Promise have run.
   * The result stays null if nothing resolved.
   */
  private fun requestAddTile(): Any? {
    var result: Any? = null
    reactHost.callAsync("QuickAdd", "requestAddTile") { result = it }
    idle()
    return result
  }

  @Test
  fun tileKeepsAddedStateAndTapOpensSheetAfterUnlock() {
    val service = Robolectric.buildService(QuickAddTileService::class.java).create().get()
    service.onTileAdded()
    assertTrue(QuickAddPrefs.tileAdded(app))
    service.onTileRemoved()
    assertFalse(QuickAddPrefs.tileAdded(app))
    // The tile is set ACTIVE first, so the INACTIVE check below shows that onStartListening writes
    // the state itself.
    service.qsTile.state = Tile.STATE_ACTIVE
    service.onStartListening()
    // Listening marks the tile as added again, even right after onTileRemoved cleared the flag.
    assertTrue(QuickAddPrefs.tileAdded(app))
    assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

    // Locks the device so the test can show that the click unlocks it before the sheet opens.
    Shadow.extract<QsPanelShadow>(service).setLocked(true)
    service.onClick()
    assertFalse(service.isLocked)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(QuickAddActivity::class.java.name, started.component!!.className)
    assertEquals("tile", started.getStringExtra(QuickAddPrefs.EXTRA_SOURCE))
    // A sheet PendingIntent exists on API 35, which shows the click went through
    // startActivityAndCollapse(PendingIntent) rather than a plain Intent.
    assertNotNull(sheetPendingIntent())
  }

  @Test
  fun tileTapBeforeApi34StartsIntentDirectly() {
    val service = Robolectric.buildService(QuickAddTileService::class.java).create().get()
    onSdk(33) { service.onClick() }
    assertEquals("tile", shadowOf(app).nextStartedActivity.getStringExtra(QuickAddPrefs.EXTRA_SOURCE))
    // Below API 34 no PendingIntent is made, so the sheet was started from a plain Intent.
    assertNull(sheetPendingIntent())
  }

  @Test
  fun moduleAddsTileAndStoresIt() {
    startReact()
    TileDialogShadow.answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
    assertEquals("added", requestAddTile())
    assertTrue(QuickAddPrefs.tileAdded(app))
  }

  @Test
  fun addTileReportsEachAnswerAndStoresOnlyWhenInPanel() {
    startReact()
    // Each round resets the flag, so only an answer that means the tile is in the panel can set
    // it.
    val answers = mapOf(
        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED to "already",
        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED to "denied",
        StatusBarManager.TILE_ADD_REQUEST_ERROR_APP_NOT_IN_FOREGROUND to "error",
    )
    for ((code, expected) in answers) {
      QuickAddPrefs.setTileAdded(app, false)
      TileDialogShadow.answer = code
      assertEquals(expected, requestAddTile())
      assertEquals(expected == "already", QuickAddPrefs.tileAdded(app))
    }
    // StatusBarManager.requestAddTileService came in API 33, so at 32 the module answers without
    // showing a dialog.
    assertEquals("unsupported", onSdk(32) { requestAddTile() })
  }

  @Test
  fun moduleSetsUpShortcutsAndReportsState() {
    startReact()
    assertEquals(mapOf("tileAdded" to false, "iconPinned" to false), quickAdd("getSetupState"))
    assertEquals("requested", quickAdd("requestPinShortcut"))
    // Robolectric's ShortcutManager counts a pin request as pinned at once, so the second request
    // finds the shortcut there.
    assertEquals("already", quickAdd("requestPinShortcut"))
    assertEquals(true, quickAdd("publishDynamicShortcut"))
    assertEquals(mapOf("tileAdded" to false, "iconPinned" to true), quickAdd("getSetupState"))
    // single() fails unless exactly one shortcut of each kind exists. The source extras tell
    // pinned and dynamic launches apart.
    val opened = listOf(shortcuts.pinnedShortcuts.single(), shortcuts.dynamicShortcuts.single()).map {
      assertEquals(QuickAddActivity::class.java.name, it.intent!!.component!!.className)
      it.intent!!.getStringExtra(QuickAddPrefs.EXTRA_SOURCE)
    }
    assertEquals(listOf("pinnedShortcut", "shortcut"), opened)

    assertEquals("settings", quickAdd("openSideKeySettings"))
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    ShadowBuild.setManufacturer("Google")
    // The maker comes back lowercased: "Google" becomes "google".
    assertEquals("google", quickAdd("deviceMaker"))
  }

  @Test
  fun shortcutRulesAndFallbacks() {
    // A pinned dynamic shortcut counts as pinned, yet doesn't stop the pin prompt.
    assertTrue(QuickAddSetup.publishDynamicShortcut(app))
    // Publishing a second time still succeeds, so a repeat publish is not an error.
    assertTrue(QuickAddSetup.publishDynamicShortcut(app))
    // Pinning a shortcut with the live id imitates the user pinning the dynamic shortcut from the
    // launcher.
    shortcuts.requestPinShortcut(ShortcutInfo.Builder(app, "quick_add_live").build(), null)
    assertTrue(QuickAddSetup.isIconPinned(app))
    assertEquals("requested", QuickAddSetup.requestPinShortcut(app))

    Shadow.extract<ShadowShortcutManager>(shortcuts).setIsRequestPinShortcutSupported(false)
    assertEquals("unsupported", QuickAddSetup.requestPinShortcut(app))
    // requestPinShortcut came in API 26, so at 25 the answer is "unsupported" regardless.
    assertEquals("unsupported", onSdk(25) { QuickAddSetup.requestPinShortcut(app) })
    // ShortcutManager came in API 25, so at 24 nothing counts as pinned and publishing fails.
    onSdk(24) {
      assertFalse(QuickAddSetup.isIconPinned(app))
      assertFalse(QuickAddSetup.publishDynamicShortcut(app))
    }
    // With checkActivities(true), starting an intent that nothing resolves throws, as on a device.
    // A plain "none" therefore also shows that no such start was tried.
    shadowOf(app).checkActivities(true)
    assertEquals("none", QuickAddSetup.openGestureSettings(app))
  }
}
