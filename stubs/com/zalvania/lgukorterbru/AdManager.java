// Stand-in for the ad service, which is not rebuilt here: it leaves the ad space empty.
package com.zalvania.lgukorterbru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	static void reset() {}
}
