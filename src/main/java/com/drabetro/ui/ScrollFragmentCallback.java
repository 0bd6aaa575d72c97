package com.drabetro.ui;

/**
 * Callback asking an implementer to adjust its scroll position for the given scrollHeight.
 */
public interface ScrollFragmentCallback {

	public void adjustScroll(int scrollHeight);

}
