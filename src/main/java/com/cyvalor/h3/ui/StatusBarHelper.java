/*
 * Every public entry point ends in applySystemBars: the splash variant resolves the surface color
 * resource, and applyDefaultSystemBars and applyDefaultNavigationBar pass their color on
 * unchanged. applySystemBars readies the window flags, lets content draw behind the bars, disables
 * system scrims, and sets both bar colors. It then sets icon appearance twice, through the insets
 * controller and through legacy decor-view visibility flags. Nothing is cached; each call acts on
 * the activity's current window.
 */
package com.cyvalor.h3.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.cyvalor.h3.R;

/**
 * Edge-to-edge system bars: paints status and navigation bars with one color and
 * picks light or dark bar icons from the color's luminance.
 */
public final class StatusBarHelper {

  private StatusBarHelper() {}

  public static void apply(Activity activity, String role) {
  }

  public static void applySplashSystemBars(Activity activity) {
    // Null or finishing activities are ignored before the color resource is read from the
    // activity.
    if (activity == null || activity.isFinishing()) return;
    applyDefaultSystemBars(activity, ContextCompat.getColor(activity, R.color.surface));
  }

  public static void applyDefaultSystemBars(Activity activity, int colorInt) {
    applySystemBars(activity, colorInt);
  }

  public static void applyDefaultNavigationBar(Activity activity, int colorInt) {
    // Forwards to the full routine, so the status bar is recolored too.
    applyDefaultSystemBars(activity, colorInt);
  }

  public static void applySystemBars(final Activity activity, final int barColorInt) {
    if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    Window window = activity.getWindow();
    prepareWindowForSystemBarColors(window);
    // False lets content extend under both bars, so layouts must handle insets themselves.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    disableSystemBarContrastEnforcement(window);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(Color.TRANSPARENT);
    }
    window.setStatusBarColor(barColorInt);
    window.setNavigationBarColor(barColorInt);

    // Channels range 0–255, so the threshold is 186 on that scale and alpha is ignored. Example:
    // white gives 255, which means light bars with dark icons, while grey 0xFF808080 gives 128,
    // which keeps light icons.
    boolean lightBars = perceivedBrightness(barColorInt) > 186;
    setLightStatusBar(window, lightBars);
    setLightNavigationBar(window, lightBars);
  }

  private static void prepareWindowForSystemBarColors(Window window) {
    // Bar colors only take effect with this flag set and the translucent flags cleared; fullscreen
    // is cleared so the status bar is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  private static void disableSystemBarContrastEnforcement(Window window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Without this, the system may overlay a contrast scrim that hides the chosen color.
      window.setNavigationBarContrastEnforced(false);
      window.setStatusBarContrastEnforced(false);
    }
  }

  private static double perceivedBrightness(int colorInt) {
    return Color.red(colorInt) * 0.299d + Color.green(colorInt) * 0.587d + Color.blue(colorInt) * 0.114d;
  }

  private static void setLightStatusBar(Window window, boolean light) {
    View decor = window.getDecorView();
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
    if (controller != null) {
      controller.setAppearanceLightStatusBars(light);
    }
    // Read-modify-write keeps the other visibility flags; the light status bar flag exists from
    // API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int flags = decor.getSystemUiVisibility();
      decor.setSystemUiVisibility(
          light
              ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
              : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      );
    }
  }

  private static void setLightNavigationBar(Window window, boolean light) {
    View decor = window.getDecorView();
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
    if (controller != null) {
      controller.setAppearanceLightNavigationBars(light);
    }
    // The light navigation bar flag exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int flags = decor.getSystemUiVisibility();
      decor.setSystemUiVisibility(
          light
              ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
              : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      );
    }
  }
}
