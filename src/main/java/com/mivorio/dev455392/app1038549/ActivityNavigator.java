/*
 * Static helpers that always return true, the value an options-menu handler returns when it has
 * handled the item. navigateHome builds the home class name from the package name plus the array's
 * first entry.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens the About screen, and goes home to the first list screen (entry 0 of
 * activity_000_classes).
 */
final class ActivityNavigator {

  static boolean showAbout(final AppCompatActivity activity) {
    activity.startActivity(new Intent(activity, AboutActivity.class));
    return true;
  }

  static boolean navigateHome(final AppCompatActivity activity) {
    final String home = activity.getResources().getStringArray(R.array.activity_000_classes)[0];
    final Intent intent = new Intent();
    intent.setClassName(activity, activity.getPackageName() + "." + home);
    // With CLEAR_TOP and SINGLE_TOP, a home instance already in the task is reused, and the
    // screens above it are dropped instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
    // Only a screen whose NavigationHelper index is not 0 finishes itself after starting home.
    if (NavigationHelper.getActivityIndex(activity) != 0) {
      activity.finish();
    }
    return true;
  }
}
