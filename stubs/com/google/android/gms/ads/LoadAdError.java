// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not in the registry): it serves no ad.
package com.google.android.gms.ads;

public class LoadAdError {
	@Override
	public String toString() {
		return "No ad: the ads SDK is a stand-in";
	}
}
