package expo.modules.quickadd

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * The entry points the user can place the quick-add surface with. All of them open the same
 * surface, [QuickAddActivity].
 *
 *  1. Quick Settings tile — [requestAddTile] asks the system to add it (API 33+), with
 *     [openGestureSettings] as the plain-Settings fallback.
 *  2. Home-screen shortcut — [requestPinShortcut] asks the launcher to pin it.
 *  3. Dynamic shortcut — [publishDynamicShortcut] registers it without a user pin.
 *
 * The tile request reports its outcome to `done`; denial is a normal result.
 */
internal object QuickAddSetup {

  /** A stable shortcut id so we don't re-prompt or stack duplicates on repeat taps. */
  private const val PINNED_ID = "quick_add_pinned"

  /**
   * True iff one of our quick-add shortcuts (pinned or dynamic) is currently pinned and enabled.
   * Any failure is treated as "not pinned".
   */
  fun isIconPinned(context: Context): Boolean {
    // ShortcutManager and its pinned list exist only from API 25; older devices always report "not
    // pinned".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return false
    return try {
      val sm = context.getSystemService(ShortcutManager::class.java) ?: return false
      // A dynamic shortcut can also be pinned by the user from the launcher, so both ids count as
      // pinned here.
      sm.pinnedShortcuts.any {
        (it.id == PINNED_ID || it.id == DYNAMIC_ID) && it.isEnabled
      }
    } catch (_: Exception) {
      false
    }
  }

  /** Lowercased manufacturer, or "unknown" when it isn't set. */
  fun deviceMaker(): String = Build.MANUFACTURER?.lowercase() ?: "unknown"

  /**
   * Ask the system to add the app's Quick Settings tile ([QuickAddTileService]) via its own
   * dialog. Reports "added", "already", "denied", "unsupported" or "error" to [done].
   */
  fun requestAddTile(
    context: Context,
    done: (String) -> Unit
  ) {
    // requestAddTileService exists only from API 33. Older devices report "unsupported" right away
    // and never see a prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      done("unsupported")
      return
    }
    val sbm = context.getSystemService(StatusBarManager::class.java) ?: run {
      done("unsupported")
      return
    }
    try {
      // done is called exactly once: from this callback on the main thread, from an early return,
      // or from the catch below.
      sbm.requestAddTileService(
        ComponentName(context, QuickAddTileService::class.java),
        "Quick add",
        Icon.createWithResource(context, R.drawable.ic_quick_add_tile),
        context.mainExecutor
      ) { result ->
        // Both 2 (ADDED) and 1 (already there) mean the tile is in the panel; record that.
        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
          result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        ) {
          // The flag is stored before done runs, so a caller reading QuickAddPrefs inside done
          // already sees it.
          QuickAddPrefs.setTileAdded(context, true)
        }
        // Any result code not listed below is reported as "error".
        done(
          when (result) {
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "already"
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "denied"
            else -> "error"
          }
        )
      }
    } catch (e: Exception) {
      Log.w("QuickAdd", "requestAddTileService failed", e)
      done("error")
    }
  }

  /**
   * Ask the system to pin a launcher shortcut to [QuickAddActivity]. Returns:
   *  - "unsupported" when the device or its launcher can't pin shortcuts;
   *  - "already" when the shortcut is already pinned and enabled (no re-prompt);
   *  - "requested" when the launcher accepted the pin request;
   *  - "error" otherwise.
   */
  fun requestPinShortcut(context: Context): String {
    // Pin requests need API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported"
    val sm = context.getSystemService(ShortcutManager::class.java) ?: return "unsupported"
    if (!sm.isRequestPinShortcutSupported) return "unsupported"

    // Already on the home screen? Don't re-prompt.
    if (sm.pinnedShortcuts.any { it.id == PINNED_ID && it.isEnabled }) return "already"

    // The "already" check above matches only PINNED_ID. A pinned dynamic shortcut does not stop a
    // new pin prompt, unlike in isIconPinned.
    return try {
      // getIdentifier returns 0 when the app has no mipmap named ic_quick_add; the tile drawable
      // is then used instead.
      val iconId = context.resources
        .getIdentifier("ic_quick_add", "mipmap", context.packageName)
      val icon = if (iconId != 0) {
        Icon.createWithResource(context, iconId)
      } else {
        Icon.createWithResource(context, R.drawable.ic_quick_add_tile)
      }

      val shortcut =
        ShortcutInfo
          .Builder(context, PINNED_ID)
          .setShortLabel("Quick add")
          .setLongLabel("Quick add expense")
          .setIcon(icon)
          .setIntent(
            Intent(Intent.ACTION_VIEW)
              .setClass(context, QuickAddActivity::class.java)
              .putExtra(QuickAddPrefs.EXTRA_SOURCE, "pinnedShortcut")
          ).build()

      // No callback is passed, so nothing reports whether the user confirmed. "requested" only
      // means the launcher took the request.
      val accepted = sm.requestPinShortcut(shortcut, null)
      if (accepted) "requested" else "error"
    } catch (e: Exception) {
      Log.w("QuickAdd", "requestPinShortcut failed", e)
      "error"
    }
  }

  private const val DYNAMIC_ID = "quick_add_live"

  /**
   * Publish the quick-add entry as a dynamic shortcut (no user pin). Returns:
   *  - true  → the shortcut is published (or already was);
   *  - false → couldn't publish (not supported / exception).
   */
  fun publishDynamicShortcut(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return false
    val sm = context.getSystemService(ShortcutManager::class.java) ?: return false

    // Already published? Then return true without re-adding.
    if (sm.dynamicShortcuts.any { it.id == DYNAMIC_ID }) return true

    // Because of the id check above, an already published shortcut is never rebuilt, so label,
    // icon or intent changes here don't reach it.
    return try {
      val iconId = context.resources
        .getIdentifier("ic_quick_add", "mipmap", context.packageName)
      val icon = if (iconId != 0) {
        Icon.createWithResource(context, iconId)
      } else {
        Icon.createWithResource(context, R.drawable.ic_quick_add_tile)
      }
      val shortcut =
        ShortcutInfo
          .Builder(context, DYNAMIC_ID)
          .setShortLabel("Quick add")
          .setLongLabel("Quick add expense")
          .setIcon(icon)
          .setRank(0)
          // Route through QuickAddActivity with a "VIEW" intent.
          .setIntent(
            Intent(Intent.ACTION_VIEW)
              .setClass(context, QuickAddActivity::class.java)
              .putExtra(QuickAddPrefs.EXTRA_SOURCE, "shortcut")
          ).build()
      // Its Boolean becomes the result; it can be false, for example when the call is
      // rate-limited.
      sm.addDynamicShortcuts(listOf(shortcut))
    } catch (e: Exception) {
      Log.w("QuickAdd", "publishDynamicShortcut failed", e)
      false
    }
  }

  /**
   * Open the device's Settings. Returns "settings" when it was started, "none" when no Settings
   * activity could be launched.
   */
  fun openGestureSettings(context: Context): String =
    try {
      // Plain Settings launcher.
      context.startActivity(
        Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      "settings"
    } catch (_: Exception) {
      // No Settings activity — stay in-app.
      "none"
    }
}
