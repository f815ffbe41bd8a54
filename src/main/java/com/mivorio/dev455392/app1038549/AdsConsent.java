/*
 * Keeps the application object from apply so that reset can later clear the form and the
 * personalized flag. A reset before any apply does nothing.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;

import com.google.ads.consent.ConsentForm;

/**
 * Asks for the user's consent to personalized ads through the consent form, whose answer
 * ConsentFormHandler records in MivorioApplication.personalizedAds.
 */
final class AdsConsent
{
	private static MivorioApplication app = null;

	static void apply(Context context)
	{
		app = (MivorioApplication) context.getApplicationContext();
		// The form is stored on the application, not here, and its handler gets the application so
		// it can record the answer there.
		app.consentForm = new ConsentForm(context, new ConsentFormHandler(app));
		app.consentForm.load();
	}

	/**
	 * Limited ad tracking: no form, and ads stay non-personalized.
	 */
	static void reset()
	{
		if (app != null)
		{
			app.consentForm = null;
			app.personalizedAds = false;
		}
	}
}
