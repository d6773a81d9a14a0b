/*
 * Keeps QuickAdd settings and open statistics in one private SharedPreferences file, always
 * reached through the application context. The launcher target is normalized on both read and
 * write, so any value other than the quick-add target is treated as the app target. recordOpen
 * writes the time, source and an incremented counter in one edit, and lastOpen reads them back as
 * a map. Writes use apply, so they are committed asynchronously.
 */
package expo.modules.quickadd

import android.content.Context
import android.content.SharedPreferences

/** Settings stored in the `quick_add` shared preferences file. */
object QuickAddPrefs {
    const val EXTRA_SOURCE = "expo.modules.quickadd.SOURCE"

    private const val FILE = "quick_add"
    private const val KEY_TILE_ADDED = "tileAdded"
    private const val KEY_OPEN_AT = "lastOpenAt" // epoch millis
    private const val KEY_OPEN_SOURCE = "lastOpenSource"
    private const val KEY_OPEN_COUNT = "openCount"
    private const val KEY_LAUNCHER_TARGET = "launcherTarget" // "quickAdd" | "app" (default)
    const val TARGET_QUICK_ADD = "quickAdd"
    const val TARGET_APP = "app"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key or an unexpected stored value such as "QUICKADD" yields TARGET_APP.
     */
    fun launcherTarget(context: Context): String =
        if (prefs(context).getString(KEY_LAUNCHER_TARGET, TARGET_APP) == TARGET_QUICK_ADD) TARGET_QUICK_ADD else TARGET_APP

    fun setLauncherTarget(context: Context, target: String) {
        prefs(context).edit().putString(KEY_LAUNCHER_TARGET, if (target == TARGET_QUICK_ADD) TARGET_QUICK_ADD else TARGET_APP).apply()
    }

    fun tileAdded(context: Context): Boolean = prefs(context).getBoolean(KEY_TILE_ADDED, false)

    /** Writes only when the stored value differs. */
    fun setTileAdded(context: Context, added: Boolean) {
        val prefs = prefs(context)
        // The default is !added, so a missing key always counts as different and is written. For
        // example, added=false with no key reads true, which differs from false, so false is
        // stored.
        if (prefs.getBoolean(KEY_TILE_ADDED, !added) != added) {
            prefs.edit().putBoolean(KEY_TILE_ADDED, added).apply()
        }
    }

    fun recordOpen(context: Context, source: String) {
        val prefs = prefs(context)
        // The counter starts from 0 when absent, so the first recorded open stores 1.
        prefs.edit()
            .putLong(KEY_OPEN_AT, System.currentTimeMillis())
            .putString(KEY_OPEN_SOURCE, source)
            .putInt(KEY_OPEN_COUNT, prefs.getInt(KEY_OPEN_COUNT, 0) + 1)
            .apply()
    }

    /** Details of the most recent recorded open, or null if none was recorded. */
    fun lastOpen(context: Context): Map<String, Any>? {
        val prefs = prefs(context)
        val at = prefs.getLong(KEY_OPEN_AT, 0L)
        // A zero timestamp means recordOpen has never run.
        if (at == 0L) return null
        return mapOf(
            "at" to at.toDouble(), // epoch millis
            "source" to (prefs.getString(KEY_OPEN_SOURCE, "unknown") ?: "unknown"),
            "count" to prefs.getInt(KEY_OPEN_COUNT, 0),
        )
    }
}
