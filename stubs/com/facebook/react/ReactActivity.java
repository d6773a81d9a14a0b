// Stand-in for React Native's ReactActivity (React Native can't be had here): an Activity that
// hands its life to the delegate it makes, and with no JavaScript to ask, takes a back press
// straight to the default.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Extends plain Activity in this stub, whereas React Native's ReactActivity extends
 * AppCompatActivity.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** Activity's default back. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
