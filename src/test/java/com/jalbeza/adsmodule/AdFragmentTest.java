package com.jalbeza.adsmodule;

import com.jalbeza.AppTestBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Ads through the stand-in in stubs/: no ad is ever served. */
public class AdFragmentTest extends AppTestBase {

	@Test
	public void mainScreenHostsTheBannerHiddenAndStillWorks() {
		MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String html = shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
		View banner = ((ViewGroup) main.findViewById(R.id.ad_container)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(html.contains("<h3 class='title'>Genesis 1</h3>"));
	}

	/** Whether showInterstitial went on to load an ad is seen in the SDK start it asks for first. */
	static boolean loads(Activity activity, Boolean forceShow) {
		ReflectionHelpers.setStaticField(AdFragment.class, "isInit", false);
		AdFragment.showInterstitial(activity, forceShow);
		return ReflectionHelpers.getStaticField(AdFragment.class, "isInit");
	}

	@Test
	public void interstitialKeepsThirtyMinuteSpacingAndAFailedLoadStartsNoWait() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences sp = activity.getSharedPreferences("BIBLE", 0);
		assertTrue(loads(activity, false));
		assertEquals(0, sp.getLong("last_interstitial_time", 0));

		long tenMinutesAgo = System.currentTimeMillis() - 10 * 60000;
		sp.edit().putLong("last_interstitial_time", tenMinutesAgo).commit();
		assertFalse(loads(activity, false));
		assertTrue(loads(activity, true));
		assertEquals(tenMinutesAgo, sp.getLong("last_interstitial_time", 0));
		sp.edit().putLong("last_interstitial_time", System.currentTimeMillis() - 31 * 60000).commit();
		assertTrue(loads(activity, false));
	}
}
