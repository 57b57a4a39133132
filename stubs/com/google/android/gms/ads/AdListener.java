// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not in the registry): it serves no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}
}
