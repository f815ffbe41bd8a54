/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent): the form's listener.
 * onConsentFormLoaded(): the form has loaded; onConsentFormClosed(status): the user answered;
 * onConsentFormError(): the form failed or was closed without an answer.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public void onConsentFormLoaded() {}
	/**
	 * The SDK's method also takes an ad-free preference.
	 */
	public void onConsentFormClosed(ConsentStatus consentStatus) {}
	public void onConsentFormError() {}
}
