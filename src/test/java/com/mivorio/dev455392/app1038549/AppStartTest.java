/*
 * Robolectric tests of app-wide helpers. They cover the application's count of visible activities
 * and its visibility callback, the consent dialog setting the personalized-ads flag,
 * NavigationHelper's index, title and menu handling, a ParcelableMaps round trip, and the
 * FormatUtils strings. Each test works on the running application or on activities built with
 * ActivityController.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.Parcel;
import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import com.google.ads.consent.ConsentStatus;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void applicationCountsVisibleActivities() {
    final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
    final boolean[] visible = {false};
    // The listener field is static, so the one-element array lets the lambda record the latest
    // shown value the application reports.
    MivorioApplication.visibilityListener = shown -> visible[0] = shown;
    final ActivityController<AboutActivity> first = Robolectric.buildActivity(AboutActivity.class).setup();
    // setup() runs create, start and resume, so one started screen brings the count to 1.
    assertEquals(1, app.activeActivityCount);
    assertTrue(visible[0]);
    // The next screen starts before the first stops: no change is reported.
    visible[0] = false;
    final ActivityController<AboutActivity> second = Robolectric.buildActivity(AboutActivity.class).setup();
    // The first screen stops while the second is started, so the count stays at 1 and no hidden
    // change is reported.
    first.pause().stop();
    assertEquals(1, app.activeActivityCount);
    assertFalse(visible[0]);
    // Set to true so that the next assertion proves a false was reported when the last screen
    // stopped.
    visible[0] = true;
    second.pause().stop();
    assertEquals(0, app.activeActivityCount);
    assertFalse(visible[0]);
  }

  @Test
  public void consentAnswerReachesPersonalizedAds() {
    final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
    // The consent form is only expected to be showing once the queued main-thread work has run.
    shadowOf(Looper.getMainLooper()).idle();
    final Dialog form = app.consentForm.dialog;
    assertTrue(form.isShowing());
    ((android.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Clicking the positive button counts as consent to personalized ads.
    assertTrue(app.personalizedAds);
    // A handler given NON_PERSONALIZED directly turns the flag back off without going through the
    // dialog.
    new ConsentFormHandler(app).onConsentFormClosed(ConsentStatus.NON_PERSONALIZED);
    assertFalse(app.personalizedAds);
  }

  @Test
  public void navigationHelperReadsTheArraysAndHandlesMenuItems() {
    final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // AboutActivity is not one of the indexed activities, so its index is -1 and the title for -1
    // is empty.
    assertEquals(-1, NavigationHelper.getActivityIndex(about));
    assertEquals("", NavigationHelper.getActivityTitle(about, -1));
    final String[] titles = about.getResources().getStringArray(R.array.activity_000_titles);
    assertEquals(titles[1], NavigationHelper.getActivityTitle(about, 1));
    // An index one past the end of the array also gives an empty title instead of throwing.
    assertEquals("", NavigationHelper.getActivityTitle(about, titles.length));

    assertTrue(NavigationHelper.handleOptionsItem(about, new RoboMenuItem(R.id.about)));
    assertEquals(AboutActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    assertTrue(NavigationHelper.handleOptionsItem(about, new RoboMenuItem(android.R.id.home)));
    final Intent home = shadowOf(about).getNextStartedActivity();
    final String first = about.getResources().getStringArray(R.array.activity_000_classes)[0];
    // Up navigation starts the first entry of activity_000_classes, and that class name is
    // relative to the package.
    assertEquals(about.getPackageName() + "." + first, home.getComponent().getClassName());
    // The helper returns false for an id it does not handle.
    assertFalse(NavigationHelper.handleOptionsItem(about, new RoboMenuItem(android.R.id.copy)));
  }

  @Test
  public void parcelableMapsWriteAndReadBack() {
    final Map<String, Point> map = new HashMap<>();
    map.put("a", new Point(1, 2));
    map.put("b", new Point(3, 4));
    final Parcel parcel = Parcel.obtain();
    ParcelableMaps.writeParcelableMap(map, parcel);
    // A null map is written after the real one, and reading that record into a filled map empties
    // it.
    ParcelableMaps.writeParcelableMap(null, parcel);
    // Rewinding is needed before reading, and the two reads then take the records in the order
    // they were written.
    parcel.setDataPosition(0);
    assertEquals(map, ParcelableMaps.readParcelableMap(parcel, Point.class));
    final Map<String, Point> target = new HashMap<>(map);
    ParcelableMaps.readParcelableMapInto(target, parcel, Point.class);
    assertTrue(target.isEmpty());
    parcel.recycle();
  }

  @Test
  public void formatUtilsFormatsDurationsAndByteSizes() {
    // 125 s is 2 min 5 s. At 3725 s, which is 1 h 2 min 5 s, an hour field is added.
    assertEquals("2:05", FormatUtils.formatDuration(125));
    assertEquals("1:02:05", FormatUtils.formatDuration(3725));
    // Negative durations come out as 0:00.
    assertEquals("0:00", FormatUtils.formatDuration(-5));
    // 1999 ms is cut down to 1 s instead of being rounded up to 2.
    assertEquals("0:01", FormatUtils.formatDurationMillis(1999));
    // 1 of 3 gives 33%, with no decimals.
    assertEquals("33%", FormatUtils.formatPercent(1, 3));
    final android.content.Context context = RuntimeEnvironment.getApplication();
    // 3145728 is 3 × 1024 × 1024, so it is shown as 3.0 in MB using the given pattern.
    assertEquals("3.0 MB", FormatUtils.formatBytes(context, 3145728L, "%.1f %s"));
    // 512 and 1536 bytes are 0.5 and 1.5 KB, and both share one unit in the pattern.
    assertEquals("0.5 of 1.5 KB", FormatUtils.formatBytesProgress(context, 512, 1536, "%.1f of %.1f %s"));
    // Zero bytes is shown as unknown instead of 0.0.
    assertEquals("<unknown> bytes", FormatUtils.formatBytes(context, 0, "%.1f %s"));
  }
}
