package com.velvodex.seventeen;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this app: no ad is fetched or shown. The
 * banner space is kept empty and hidden, so the screens lay out as without ads.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/** Forgets loaded banners, so the next loadBanner starts afresh; there are none here. */
	public static void reset() {
	}
}
