/*
 * Maps the current activity to its position in the activity class list, looks up a title by that
 * position, and handles the about and home menu items.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class NavigationHelper {

  static int getActivityIndex(final Context context) {
    final String[] activities = context.getResources().getStringArray(R.array.activity_000_classes);
    final String activityClassName = context.getClass().getName();
    final String packagePrefix = context.getPackageName()+".";
		for (int i=0, n=activities.length; i<n; i++) {
      // Array entries are class names relative to the package; a context whose class is not
      // listed, such as a non-activity context, yields -1.
      if (activityClassName.equals(packagePrefix+activities[i])) {
        return i;
      }
    }
    return -1;
  }

  static String getActivityTitle(final Context context, final int activityIndex) {
    final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    // Out-of-range indexes, including -1, give an empty title.
    return titles == null || activityIndex < 0 || activityIndex >= titles.length ? "" : titles[activityIndex];
  }

  static boolean handleOptionsItem(final AppCompatActivity activity, final MenuItem item) {
    switch (item.getItemId()) {
	    case R.id.about:
		    return ActivityNavigator.showAbout(activity);
        case android.R.id.home:
            return ActivityNavigator.navigateHome(activity);
		}
    // Any other item id is reported as not handled.
    return false;
	}

}
