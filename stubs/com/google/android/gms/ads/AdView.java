/*
 * Stand-in for the Google Mobile Ads banner view: the ad service is not rebuilt. A plain, empty
 * View, so that the main screen's ad_layout can hold it; it loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Unlike the library, this does not throw IllegalStateException when no size or unit id is
	 * set.
	 */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
