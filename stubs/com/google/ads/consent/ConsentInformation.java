/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent): per-app consent information.
 * isTaggedForUnderAgeOfConsent() tells whether the user is tagged as under the age of consent
 * (then no form is shown); no consent server is reached, so nobody is tagged.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
	private static ConsentInformation instance;

	public static synchronized ConsentInformation getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ConsentInformation();
		}
		return instance;
	}

	public boolean isTaggedForUnderAgeOfConsent()
	{
		// Always false here; the SDK returns what setTagForUnderAgeOfConsent stored.
		return false;
	}
}
