/*
 * Creates the React host and starts React Native when the app process starts. onCreate sets the
 * new-architecture release level, then loads React Native, then notifies Expo's lifecycle
 * dispatcher. Configuration changes go to the same dispatcher. The host is built lazily from the
 * autolinked package list the first time reactHost is read.
 */
package com.minovo.jot

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  // The react host is created on first access.
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        // Packages collected by the autolinking PackageList.
        packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE". If ReleaseLevel has no constant of that name, valueOf
    // throws and the code falls back to STABLE.
    val releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
