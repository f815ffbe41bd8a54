/*
 * Stand-in for Google's ads-consent SDK (com.google.ads.consent), which no registry serves: the
 * members this app calls, under the names it calls them.
 */
package com.google.ads.consent;

public enum ConsentStatus
{
	/**
	 * The SDK also defines UNKNOWN.
	 */
	NON_PERSONALIZED, PERSONALIZED
}
