/*
 * Robolectric tests of the app's startup. MainApplication must load React Native, tell Expo of
 * itself and of configuration changes, and build its React host lazily. MainActivity must register
 * the splash screen, show the "main" component and handle back according to the API level. The
 * React Native and Expo classes used here record what they are called with in static fields, and
 * the assertions read those fields.
 */
package com.minovo.jot

import android.content.res.Configuration

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.quickadd.component
import expo.modules.quickadd.onSdk
import expo.modules.splashscreen.SplashScreenManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun appStartLoadsReactNativeAndTellsExpo() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
    // Checked as the same instance, not an equal one, so only the app's own startup call could
    // have put it there.
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    // Checked by identity, so the configuration must be handed on, not copied.
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
    // Made once, on first use, and not started until a React screen opens.
    assertSame(app.reactHost, app.reactHost)
    assertNull(app.reactHost.currentReactContext)
  }

  @Test
  fun mainActivityRegistersSplashThenLoadsMain() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.registeredOn)
    assertEquals("main", component(activity))
    assertNotNull(app.reactHost.currentReactContext)
  }

  @Test
  fun backMovesTaskBackUpToApi30AndIsDefaultAfter() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Robolectric runs on SDK 35, so the level is forced down to reach the branch for API 30 and
    // lower.
    onSdk(30) { activity.onBackPressed() }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
