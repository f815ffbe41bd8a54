/*
 * Holds one activity and one intent, and starts that intent from that activity when run. This lets
 * the start be passed along as a Runnable and done later.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity; run after an interstitial ad closes, or at once when there is none.
 */
final class ActivityLaunchAction implements Runnable {

	private final Activity activity;
	private final Intent intent;

	ActivityLaunchAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
