package com.mivorio.dev455392.app1038549;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Shows the consent form once it has loaded and records whether ads may be personalized.
 */
final class ConsentFormHandler extends ConsentFormListener
{
	final MivorioApplication app;
	
	ConsentFormHandler(MivorioApplication app)
	{
		this.app = app;
	}
	
	@Override public final void onConsentFormLoaded()
	{
		// The dialog is shown only when the form is loaded and the ConsentInformation check is
		// false; otherwise it goes straight to listener.onConsentFormError().
		if ((app.consentForm.loadState == ConsentForm.LoadState.LOADED) && !ConsentInformation.getInstance(app.consentForm.context).isTaggedForUnderAgeOfConsent())
		{
			// The dialog fills the window over a transparent background.
			app.consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			app.consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			app.consentForm.dialog.setOnShowListener(new ConsentForm.ShowListener(app.consentForm));
			app.consentForm.dialog.show();
			// If show() did not leave the dialog visible, take the same path as the not-loaded
			// case.
			if (!app.consentForm.dialog.isShowing())
			{
				app.consentForm.listener.onConsentFormError();
			}
		}
		else
		{
			app.consentForm.listener.onConsentFormError();
		}
	}

	/**
	 * Only PERSONALIZED sets true; any other status, or onConsentFormError(), leaves ads
	 * non-personalized.
	 */
	@Override public final void onConsentFormClosed(ConsentStatus consentStatus) {app.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);}
	@Override public final void onConsentFormError() {app.personalizedAds = false;}
}
