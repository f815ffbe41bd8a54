/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent): the form's show listener, which
 * lets the form's dialog be cancelled only once it is on screen.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener
{
	private final ConsentForm form;

	public ConsentForm$3(ConsentForm form)
	{
		this.form = form;
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		form.dialog.setCancelable(true);
	}
}
