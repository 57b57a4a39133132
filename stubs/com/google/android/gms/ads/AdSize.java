// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not in the registry): it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize();
	}
}
