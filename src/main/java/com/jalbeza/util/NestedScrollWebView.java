package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jalbeza.bible.R;

/**
 * The verse page. While toolbarScroll is true, scrolling the page down hides the screen's toolbar
 * and scrolling up shows it again; while false the toolbar stays shown.
 */
public class NestedScrollWebView extends WebView {

	public boolean toolbarScroll = true;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View toolbar = getRootView().findViewById(R.id.toolBar);
		if (toolbar != null && t != oldt) {
			toolbar.setVisibility(toolbarScroll && t > oldt ? View.GONE : View.VISIBLE);
		}
	}
}
