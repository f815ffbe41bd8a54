/*
 * Installs one static visibility listener on MivorioApplication, which only writes a debug log
 * line each time the app is shown or hidden.
 */
package com.mivorio.dev455392.app1038549;

import android.util.Log;

/**
 * App-wide setup, run once from MivorioApplication.onCreate.
 */
final class AppSetup
{
	static void init()
	{
		// Follows the application's visibility, as counted by MivorioApplication.
		MivorioApplication.visibilityListener = new MivorioApplication.VisibilityListener()
		{
			@Override
			public void onVisibilityChanged(boolean visible)
			{
				Log.d("AppSetup", visible ? "app shown" : "app hidden");
			}
		};
	}
}
