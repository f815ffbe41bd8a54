package com.mivorio.dev455392.app1038549;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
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
	
	@Override public final void a()
	{
		// The dialog is shown only when the form is loaded and the ConsentInformation check is
		// false; otherwise it goes straight to listener.b().
		if ((app.consentForm.loadState == ConsentForm.LoadState.LOADED) && !ConsentInformation.getInstance(app.consentForm.context).b())
		{
			// -1 is MATCH_PARENT, so the dialog fills the window over a transparent background.
			app.consentForm.dialog.getWindow().setLayout(-1, -1);
			app.consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			app.consentForm.dialog.setOnShowListener(new ConsentForm$3(app.consentForm));
			app.consentForm.dialog.show();
			// If show() did not leave the dialog visible, take the same path as the not-loaded
			// case.
			if (!app.consentForm.dialog.isShowing())
			{
				app.consentForm.listener.b();
			}
		}
		else
		{
			app.consentForm.listener.b();
		}
	}

	/**
	 * Only PERSONALIZED sets true; any other status, or b(), leaves ads non-personalized.
	 */
	@Override public final void a(ConsentStatus consentStatus) {app.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);}
	@Override public final void b() {app.personalizedAds = false;}
}
