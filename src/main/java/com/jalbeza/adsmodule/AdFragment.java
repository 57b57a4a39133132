/*
 * Shows ads in two ways. A static path loads and shows a full-screen interstitial at most once
 * every 30 minutes, keeping the last show time in shared preferences. The fragment's own view is a
 * banner that stays hidden until it loads. Both paths read their ad unit id from build config
 * through JalbezaUtil, do nothing when it is null, and call initMobileAds first. The lifecycle
 * callbacks pass pause, resume and destroy on to the banner.
 */
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.jalbeza.util.JalbezaUtil;

import java.util.ArrayList;
import java.util.List;

public class AdFragment extends Fragment {

	private AdView mAdView;
	private static boolean isInit;

	/**
	 * The class lock stops two callers from both seeing isInit as false. The flag is set as soon
	 * as initialize is called, not when its completion callback runs, so later calls return at
	 * once even while the SDK is still starting.
	 */
	public synchronized static void initMobileAds(Context context) {
		if (!isInit) {
			MobileAds.initialize(context, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					// Register test devices once the SDK is ready.
					List<String> testDeviceIds = new ArrayList<String>();
					testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
					RequestConfiguration configuration =
							new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
					MobileAds.setRequestConfiguration(configuration);
				}
			});
			isInit = true;
		}
	}


	/**
	 * Delegates with forceShow false, so the 30-minute limit applies.
	 */
	public static void showInterstitial(final Activity activity, final Class activityType) {
		showInterstitial(activity, false);
	}

	public static void showInterstitial(final Activity activity, Boolean forceShow) {
		// The timestamp lives in the "BIBLE" preferences file. A missing key reads as 0, meaning
		// no interstitial has been shown yet, so the first call always goes on. Example: a show 10
		// minutes ago gives 600000 ms elapsed, which is under 1800000, so the method returns.
		final SharedPreferences sp = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		long lastTime = sp.getLong("last_interstitial_time", 0);
		if (lastTime > 0 && !forceShow) {
			long timeelapsed = System.currentTimeMillis() - lastTime;
			// At most one interstitial every 30 minutes unless forced.
			if (timeelapsed < 1800000L) {
				return;
			}
		}

		// With no interstitial id in build config, nothing is loaded and the timestamp is left
		// unchanged.
		String ad_unit_id = (String) JalbezaUtil.getBuildConfigValue(activity, "INTERSTITIAL_AD_UNIT_ID");
		if(ad_unit_id != null) {
			initMobileAds(activity);
			AdRequest adRequest = new AdRequest.Builder().build();

			InterstitialAd.load(activity,ad_unit_id, adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							super.onAdLoaded(interstitialAd);
							// The time is stored only after show is called on a loaded ad. A
							// failed load keeps the old timestamp, so the next call tries again;
							// commit writes synchronously.
							interstitialAd.show(activity);
							SharedPreferences.Editor editor = sp.edit();
							editor.putLong("last_interstitial_time", System.currentTimeMillis());
							editor.commit();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							super.onAdFailedToLoad(loadAdError);
						}
					});
		}
	}



    /**
     * Needs the fragment attached, since it uses getActivity. Width in dp is pixels divided by
     * density: 1080 px at density 2.625 gives 411.4, which the cast truncates to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.getActivity(), adWidth);
    }

    /**
     * A size of 1 picks the adaptive banner; any other value picks a medium rectangle. Returns
     * null when there is no banner id.
     */
    private AdView createAdView(Context context, Integer size) {
		String ad_unit_id = (String) JalbezaUtil.getBuildConfigValue(context, "BANNER_AD_UNIT_ID");
		if(ad_unit_id != null) {
			initMobileAds(context);
			AdView adView = new AdView(context);
			adView.setAdUnitId(ad_unit_id);

			if(size == 1) {
				adView.setAdSize(getAdSize());
			} else {
				adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			}

			// Hide the ad until it is finish loading.
			adView.setVisibility(View.GONE);

			// The view becomes visible only on a successful load; if loading fails it stays GONE.
			AdListener adListener = new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
			};
			adView.setAdListener(adListener);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			return adView;
        }

		return null;
	}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

	    // Always asks for the adaptive banner. A null result gives the fragment no view, which is
	    // why each lifecycle method checks mAdView for null.
	    mAdView = createAdView(this.getActivity(), 1);
        return mAdView;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }

	    super.onPause();
    }

    @Override
    public void onResume() {
		super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }


    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
