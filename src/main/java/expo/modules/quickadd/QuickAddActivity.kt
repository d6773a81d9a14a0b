package expo.modules.quickadd

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import java.lang.ref.WeakReference
import java.util.function.Consumer

class QuickAddActivity : ReactActivity() {

    override fun getMainComponentName(): String = "QuickAdd"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled,
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Warm if the JS runtime already has a current React context.
        val reactHost = (application as? ReactApplication)?.reactHost
        // Captured before super.onCreate, so warm reflects whether a React context existed before
        // this activity started its own delegate. createdAt minus processStartAt is on one clock:
        // a process start at 4000 ms and creation at 4650 ms gives 650 ms.
        lastOpen = OpenInfo(
            createdAt = SystemClock.uptimeMillis(),
            processStartAt = android.os.Process.getStartUptimeMillis(),
            warm = reactHost?.currentReactContext != null,
        )
        current = WeakReference(this)
        super.onCreate(savedInstanceState)
        applyBlur()
        hideNavigationBar()
        recordOpenAfterFirstFrame(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent, not the one that first
        // started the activity.
        setIntent(intent)
        recordOpenAfterFirstFrame(intent)
    }

    private fun recordOpenAfterFirstFrame(intent: Intent?) {
        // Opens without the extra, such as those not routed through LaunchRouterActivity, are
        // recorded as "quickAddEntry".
        val source = intent?.getStringExtra(QuickAddPrefs.EXTRA_SOURCE) ?: "quickAddEntry"
        // Posted to the decor view so the open is recorded after the first frame.
        window.decorView.post { QuickAddPrefs.recordOpen(this, source) }
    }

    // --- Live OS blur (API 31+) ----------------
    private var blurListener: Consumer<Boolean>? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Runs on the main executor, so blur is reapplied and onBlurChanged is called on the
            // main thread.
            val listener = Consumer<Boolean> {
                applyBlur()
                onBlurChanged?.invoke(it)
            }
            windowManager.addCrossWindowBlurEnabledListener(mainExecutor, listener)
            blurListener = listener
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can be revealed while focus is elsewhere, so hiding them again on regaining focus
        // restores the immersive sheet.
        if (hasFocus) hideNavigationBar()
    }

    /** Full immersive sheet: the navigation bar is hidden and only shown transiently on swipe. */
    private fun hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            blurListener?.let { windowManager.removeCrossWindowBlurEnabledListener(it) }
        }
        blurListener = null
        super.onDetachedFromWindow()
    }

    override fun onDestroy() {
        // Clears current only if it still refers to this instance, so a newer QuickAddActivity
        // that replaced it stays reachable.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    /** Enables blur-behind only when a radius is set and cross-window blur is enabled. */
    fun applyBlur() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Converts dp to px, truncated: 12 dp at density 2.75 gives 33 px. Anything under 1 px
        // becomes 0 and turns blur off.
        val radius = (blurRadiusDp * resources.displayMetrics.density).toInt()
        if (radius <= 0 || !windowManager.isCrossWindowBlurEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        // Reassigning attributes makes the window apply the new radius.
        window.attributes = window.attributes.also { it.blurBehindRadius = radius }
    }

    /** Timing and cold-vs-warm info for the latest QuickAdd open. */
    data class OpenInfo(
        val createdAt: Long, // SystemClock.uptimeMillis()
        val processStartAt: Long, // Process.getStartUptimeMillis(); same clock as createdAt
        val warm: Boolean, // JS runtime already alive when this activity was created
    )

    companion object {
        /** The live activity. */
        var current: WeakReference<QuickAddActivity>? = null

        /** Invoked on the main thread when the OS cross-window blur state changes. */
        var onBlurChanged: ((Boolean) -> Unit)? = null

        /** Blur intensity (dp); 0 = no window blur. */
        var blurRadiusDp: Float = 0f

        /** Overwritten on every QuickAdd open. */
        var lastOpen: OpenInfo? = null
    }
}
