/*
 * Keeps two placeholder views sized to the status bar and the navigation bar in an edge-to-edge
 * Activity, and paints them with the surface color. attach first paints them and sets their
 * heights from the root's current insets, or from dimension fallbacks when there are none. It then
 * installs an insets listener that resizes them on every insets dispatch, and requests a dispatch.
 * The views are looked up once by id in the constructor; any not found stay null and are skipped
 * everywhere.
 */
package com.cyvalor.h3.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyvalor.h3.R;

/** Sizes the status and navigation bar chrome views from the actual system bar insets. */
public final class SystemBarChrome {
  private final Activity activity;
  private final View statusBarChrome;
  private final View navigationBarChrome;

  public SystemBarChrome(Activity activity, int statusBarChromeId, int navigationBarChromeId) {
    this.activity = activity;
    statusBarChrome = activity.findViewById(statusBarChromeId);
    navigationBarChrome = activity.findViewById(navigationBarChromeId);
  }

  public void attach(View root) {
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    syncWhite();
    applyChromeHeights(root, fallbackStatusBarHeight(), fallbackNavigationBarHeight());
    // The listener returns the insets unconsumed so child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
      Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      applyChromeHeight(statusBarChrome, bars.top);
      applyChromeHeight(navigationBarChrome, nav.bottom);
      return insets;
    });
    ViewCompat.requestApplyInsets(root);
  }

  /**
   * Also recolors the real system bars to the same color so each bar matches its placeholder.
   */
  public void syncWhite() {
    int white = ContextCompat.getColor(activity, R.color.surface);
    if (statusBarChrome != null) statusBarChrome.setBackgroundColor(white);
    if (navigationBarChrome != null) navigationBarChrome.setBackgroundColor(white);
    StatusBarHelper.applyDefaultSystemBars(activity, white);
  }

  private void applyChromeHeights(View root, int fallbackTopPx, int fallbackBottomPx) {
    // Root insets are null before the view is attached, which is when the fallback heights apply.
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(root);
    if (rootInsets != null) {
      Insets bars = rootInsets.getInsets(WindowInsetsCompat.Type.statusBars());
      Insets nav = rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
      applyChromeHeight(statusBarChrome, bars.top);
      applyChromeHeight(navigationBarChrome, nav.bottom);
      return;
    }
    applyChromeHeight(statusBarChrome, fallbackTopPx);
    applyChromeHeight(navigationBarChrome, fallbackBottomPx);
  }

  private int fallbackStatusBarHeight() {
    // The platform dimension is looked up by name; an id of 0 means it is absent, and the app's
    // own fallback dimension is used instead.
    int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    return id > 0
        ? activity.getResources().getDimensionPixelSize(id)
        : activity.getResources().getDimensionPixelSize(R.dimen.status_bar_height_fallback);
  }

  private int fallbackNavigationBarHeight() {
    int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    return id > 0
        ? activity.getResources().getDimensionPixelSize(id)
        : activity.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height_fallback);
  }

  private static void applyChromeHeight(View chrome, int heightPx) {
    if (chrome == null) return;
    // Skipping unchanged heights avoids a layout pass on every insets dispatch.
    if (chrome.getLayoutParams().height == heightPx) return;
    chrome.getLayoutParams().height = heightPx;
    chrome.requestLayout();
  }
}
