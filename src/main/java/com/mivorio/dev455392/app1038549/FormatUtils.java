/*
 * Formatting helpers for durations, percentages and byte counts. The byte methods share the unit
 * tables below and scale every number by the largest unit that fits the total.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {

  // NOTE:  The labels are replaced by the bytesizes array resource when it has enough entries.
  static final long[] BYTE_UNIT_SIZES  = new long[] {              	1099511627776L, 1073741824L,       1048576L,      1024L,       1L };
  /**
   * Labels match sizes by index, and the sizes run from largest to smallest, so the first unit
   * that fits wins.
   */
  static final String[] BYTE_UNIT_LABELS = new String[]{  "TB", "GB",      "MB",     "KB",   "bytes" };

  /**
   * Cast a long to an int, raising an IllegalArgumentException if the value can't be represented
   * in an int without losing precision.
   */
  public static int toIntExact(final long value) {
    // Narrowing keeps only the low 32 bits, so a changed value means overflow; for example,
    // 2147483648L becomes -2147483648 and throws.
    if ((int)value != value) {
      throw new IllegalArgumentException(value+" cannot be cast to int without changing its value.");
    }
    return (int)value;
  }

  public static String formatDuration(final int seconds) {
    // 3725 seconds gives 1:02:05; under an hour, 65 gives 1:05, and zero or negative input gives
    // 0:00.
    if (seconds >= 3600) {
        return String.format("%d:%02d:%02d", (seconds/3600), (seconds%3600)/60, (seconds%60));
    } else {
        return seconds > 0 ? String.format("%d:%02d", (seconds/60), (seconds%60)) : "0:00";
    }
  }

  public static String formatPercent(final int current, final int max) {
    // Uses double division, so 1 of 3 gives 33%.
    return String.format("%.0f%%", (double)current/max*100D);
  }

  public static String formatBytesProgress(final Context context, final long bytes, final long max, final String format) {
    String[] unitLabels = BYTE_UNIT_LABELS;
    if (context != null) {
      final Resources resources = context.getResources();
      if (resources != null) {
        try {
          final String[] labels = resources.getStringArray(R.array.bytesizes);
          // Resource labels are used only when there is one per unit size; otherwise the built-in
          // labels stay.
          unitLabels = labels != null && labels.length >= BYTE_UNIT_SIZES.length ? labels : BYTE_UNIT_LABELS;
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        }
      }
    }
    double scaleDownValue;
    for (int i=0, n=BYTE_UNIT_SIZES.length; i<n; i++) {
      // Both values use the unit picked by max, so bytes 524288 of max 1572864 become 0.5 and 1.5
      // MB; a max below one byte falls through to the fallback.
      if ((scaleDownValue = max/(double)BYTE_UNIT_SIZES[i]) >= 1) {
        return String.format(format, bytes/(double)BYTE_UNIT_SIZES[i], scaleDownValue, unitLabels[i]);
      }
    }
    return "0 of <unknown> bytes";
  }

  public static String formatBytes(final Context context, final long maxBytes, final String format) {
    String[] unitLabels = BYTE_UNIT_LABELS;
    if (context != null) {
      final Resources resources = context.getResources();
      if (resources != null) {
        try {
          final String[] labels = resources.getStringArray(R.array.bytesizes);
          unitLabels = labels != null && labels.length >= BYTE_UNIT_SIZES.length ? labels : BYTE_UNIT_LABELS;
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        }
      }
    }
    double scaleDownValue;
    for (int i=0, n=BYTE_UNIT_SIZES.length; i<n; i++) {
      // 1572864 gives 1.5 with the MB label; zero or negative input reaches the fallback.
      if ((scaleDownValue = maxBytes/(double)BYTE_UNIT_SIZES[i]) >= 1) {
        return String.format(format, scaleDownValue, unitLabels[i]);
      }
    }
    return "<unknown> bytes";
  }

  public static String formatDurationMillis(final int milliseconds) {
    // Integer division drops the remainder, so 1999 ms shows as 0:01.
    return formatDuration(milliseconds/1000);
  }

}
