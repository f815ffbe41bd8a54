/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent): the form's listener.
 * a(): the form has loaded; a(status): the user answered; b(): the form failed or was closed
 * without an answer.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public void a() {}
	public void a(ConsentStatus consentStatus) {}
	public void b() {}
}
