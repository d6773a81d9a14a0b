package expo.modules.quickadd

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick Settings tile for quick-add. Tapping it opens [QuickAddActivity] and collapses the
 * shade; on API 34+ via a PendingIntent, below that via the older Intent overload.
 */
class QuickAddTileService : TileService() {

  override fun onTileAdded() {
    super.onTileAdded()
    QuickAddPrefs.setTileAdded(this, true)
  }

  override fun onTileRemoved() {
    super.onTileRemoved()
    QuickAddPrefs.setTileAdded(this, false)
  }

  /**
   * This runs every time the tile becomes visible, so the added flag is set again on each open,
   * not only in onTileAdded.
   */
  override fun onStartListening() {
    super.onStartListening()
    // Listening means the tile is in QS; record that.
    QuickAddPrefs.setTileAdded(this, true)
    // Show the tile in its inactive state.
    qsTile?.run {
      state = Tile.STATE_INACTIVE
      updateTile()
    }
  }

  override fun onClick() {
    super.onClick()
    // While the device is locked, openDrawer runs only after the user unlocks.
    if (isLocked) {
      // Ask the user to unlock first, then open the drawer.
      unlockAndRun { openDrawer() }
    } else {
      openDrawer()
    }
  }

  private fun openDrawer() {
    val intent =
      Intent(this, QuickAddActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(QuickAddPrefs.EXTRA_SOURCE, "tile")
    // With request code 0 and FLAG_UPDATE_CURRENT, every tap reuses one PendingIntent and
    // refreshes its extras.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // startActivityAndCollapse(PendingIntent) is not deprecated on 34+.
      val pi = PendingIntent.getActivity(
        this,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      startActivityAndCollapse(pi)
    } else {
      @Suppress("DEPRECATION")
      startActivityAndCollapse(intent)
    }
  }
}
