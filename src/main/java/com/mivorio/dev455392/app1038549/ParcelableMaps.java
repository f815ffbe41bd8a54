package com.mivorio.dev455392.app1038549;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMaps {

  private static final String[] EMPTY_STRINGS = new String[0];

  public static <K,V> HashMap<K,V> newHashMap() {
    return new HashMap<K,V>(11);
  }

	/**
	 * Read parcelable values from a Parcel into a new Map object.
	 *
	 * @param input A parcel of parcelable values
	 */
	public static <V extends Parcelable> Map<String,V> readParcelableMap(final Parcel input, final Class<? extends V> parcelableClass) {
		// A null parcel yields an empty map rather than null.
		final Map<String,V> map = new HashMap<String,V>();
		if (input != null) {
			// Key array is read before the bundle, the same order writeParcelableMap writes them.
			final String[] keys = input.createStringArray();
			final Bundle bundle = input.readBundle(parcelableClass.getClassLoader());
			for (final String key : keys) {
				map.put(key, parcelableClass.cast(bundle.getParcelable(key)));
			}
		}
		return map;
	}

	/**
	 * Write parcelable values in a Map to a parcel output.
	 *
	 * @param source  The source hash map to retrieve data from
	 * @param output  The output parcel to write data to
   */
  public static void writeParcelableMap(final Map<String,? extends Parcelable> source, final Parcel output) {
		// Null or empty maps still write an empty key array and empty bundle, so readers always
		// find both entries.
		if (source != null && source.size() > 0) {
			final Bundle bundle = new Bundle();
			for ( final Map.Entry<String,? extends Parcelable> entry : source.entrySet()) {
				bundle.putParcelable(entry.getKey(), entry.getValue());
			}
			// Keys and bundle entries come from the same map, so every key has a bundle value.
			final Set<String> keySet = source.keySet();
			output.writeStringArray(keySet.toArray(new String[keySet.size()]));
			output.writeBundle(bundle);
		} else {
			output.writeStringArray(EMPTY_STRINGS);
			output.writeBundle(Bundle.EMPTY);
		}
	}

	/**
	 * Clear the target Map and fill it with parcelable values read from a Parcel.
   */
	public static <V extends Parcelable> void readParcelableMapInto(final Map<String,V> target, final Parcel input, final Class<V> parcelableClass) {
		if (target != null) {
			// Target is cleared even when the parcel is null; a null target leaves the parcel
			// unread.
			target.clear();
			if (input != null) {
				final String[] keys = input.createStringArray();
        final Bundle bundle = input.readBundle(parcelableClass.getClassLoader());
				for (final String key : keys) {
					target.put(key, parcelableClass.cast(bundle.getParcelable(key)));
				}
			}
		}
	}

}
