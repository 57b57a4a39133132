// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not in the registry): it serves no ad.
// Every loadAd ends in the listener's onAdFailedToLoad, so the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (adListener != null) {
			adListener.onAdFailedToLoad(new LoadAdError());
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
