/*
 * Keeps one handler for the whole process and routes each screen's banner container through it;
 * the other two hooks are empty or run the action straight away.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ads, through an AdHandler. There is no ad network: NullAdHandler shows nothing, so
 * the banner container stays hidden and an interstitial's follow-up action runs at once.
 */
final class AdHelper {

	private static final AdHandler adHandler = new NullAdHandler();

	static void loadBannerAd(Activity activity, LinearLayout adContainer) {
		if (adContainer != null) {
			// GONE rather than INVISIBLE, so a hidden container takes no layout space; a null
			// container is skipped.
			adContainer.setVisibility(adHandler.shouldShowView(activity, adContainer) ? View.VISIBLE : View.GONE);
		}
	}

	/** Nothing to refresh while no ad is loaded. */
	static void onActivityRestarted() {
	}

	/** No interstitial is ever loaded, so the action runs at once. */
	static void showInterstitial(Activity activity, ActivityLaunchAction then) {
		then.run();
	}
}
