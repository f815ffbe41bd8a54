/*
 * A single static step: it calls MivorioApplication.applyAdsConsent with false.
 */
package com.mivorio.dev455392.app1038549;

/**
 * Ad setup, run once from MivorioApplication.onCreate: asks for the user's ads consent.
 */
final class AdSetup
{
	static void init()
	{
		MivorioApplication.applyAdsConsent(false);
	}
}
