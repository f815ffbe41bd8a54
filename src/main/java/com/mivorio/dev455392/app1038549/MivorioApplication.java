/*
 * Sets up the app and tracks whether any activity is on screen. It counts activities between start
 * and stop, and it calls the static visibilityListener only when that count moves between zero and
 * one. It also stores the application Resources and Context in static fields, and it holds the
 * consent form and the personalized-ads flag that ConsentFormHandler writes. In onCreate the
 * lifecycle callbacks are registered and the statics are set before AppSetup and AdSetup are
 * initialised.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication
{
	public interface VisibilityListener
	{
		void onVisibilityChanged(boolean visible);
	}
	
	public static VisibilityListener visibilityListener = null;
	/**
	 * This count holds the activities that are started but not yet stopped.
	 */
	public int activeActivityCount = 0;

	private static Resources resources = null;
	/**
	 * This stays null until onCreate runs, so getAppContext returns null before then.
	 */
	private static Context appContext = null;
	
	ConsentForm consentForm;
	boolean personalizedAds;
	private final String nullText = "null";
	
	public static Context getAppContext()
	{
		return appContext;
	}
	
	/**
	 * Passing true resets ads consent, while false applies it with appContext, which needs
	 * onCreate to have run first.
	 */
	static void applyAdsConsent(boolean limited)
	{
		if (limited)
		{
			AdsConsent.reset();
		}
		else
		{
			AdsConsent.apply(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
  		// MultiDex is installed here, before onCreate, so classes from secondary dex files can
  		// load during startup.
  		android.support.multidex.MultiDex.install(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public final void onActivityStarted(Activity activity)
			{
				activeActivityCount++;
				// Only the step from 0 to 1 reports visible. Moving between two activities takes
				// the count from 1 to 2 and back to 1, with no callback.
				if (activeActivityCount == 1)
				{
					if (visibilityListener != null)
					{
						visibilityListener.onVisibilityChanged(true);
					}
				}
			}

			@Override public final void onActivityResumed(Activity activity) {}
			@Override public final void onActivityPaused(Activity activity) {}
			@Override public final void onActivityStopped(Activity activity)
			{
				activeActivityCount--;
				// Only the step down to 0 reports hidden.
				if (activeActivityCount == 0)
				{
					if (visibilityListener != null)
					{
						visibilityListener.onVisibilityChanged(false);
					}
				}
			}

			@Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public final void onActivityDestroyed(Activity activity) {}
		});
		
		resources = getResources();
		// The statics are set before AppSetup.init and AdSetup.init run.
		appContext = getApplicationContext();
		
		AppSetup.init();
		
		AdSetup.init();
	}
}
