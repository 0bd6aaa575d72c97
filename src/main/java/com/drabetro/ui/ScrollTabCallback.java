/*
 * Lets tab-hosted list views report scroll state together with their tab position, and accept
 * scroll-height adjustments.
 */
package com.drabetro.ui;

import android.view.View;

public interface ScrollTabCallback {

	public void adjustScroll(int scrollHeight);

	public void onScroll(View view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount, int tabPosition);

}
