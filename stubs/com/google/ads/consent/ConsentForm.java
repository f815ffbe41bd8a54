/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent): the consent form, a dialog that
 * asks whether ads may be personalized. load() builds it and reports LOADED to the listener, which
 * shows it (the app's ConsentFormHandler); the answer goes to the listener. The form's show
 * listener lets the dialog be cancelled only once it is on screen.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm
{
	public enum LoadState
	{
		NOT_READY, LOADING, LOADED
	}

	public final Context context;
	public final ConsentFormListener listener;
	public LoadState loadState = LoadState.NOT_READY;
	public Dialog dialog;

	public ConsentForm(Context context, ConsentFormListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public void load()
	{
		loadState = LoadState.LOADING;
		dialog = new AlertDialog.Builder(context)
			.setMessage("Can ads in this app be personalized for you?")
			.setPositiveButton("Personalized ads", answer(ConsentStatus.PERSONALIZED))
			.setNegativeButton("Non-personalized ads", answer(ConsentStatus.NON_PERSONALIZED))
			.setCancelable(false)
			.setOnCancelListener(d -> listener.onConsentFormError())
			.create();
		// Loading here only posts LOADED on the main thread, with no network request; the SDK
		// first loads the form's web page and calls onConsentFormError if that fails.
		new Handler(Looper.getMainLooper()).post(() -> {
			loadState = LoadState.LOADED;
			listener.onConsentFormLoaded();
		});
	}

	private DialogInterface.OnClickListener answer(final ConsentStatus status)
	{
		return (d, which) -> listener.onConsentFormClosed(status);
	}

	public static class ShowListener implements DialogInterface.OnShowListener
	{
		private final ConsentForm form;

		public ShowListener(ConsentForm form)
		{
			this.form = form;
		}

		@Override
		public void onShow(DialogInterface dialog)
		{
			form.dialog.setCancelable(true);
		}
	}
}
