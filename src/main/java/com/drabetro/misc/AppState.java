/*
 * Keeps one app-wide flag saying whether all rides should be refreshed, read and set through a
 * lazily created shared instance.
 */
package com.drabetro.misc;

public class AppState {
	private static AppState appState = null;
	private boolean shouldRefreshAllRides = false;

	public static AppState getInstance() {
		if (appState == null) {
			appState = new AppState();
		}
		return appState;
	}

	public boolean shouldRefreshAllRides() {
		return shouldRefreshAllRides;
	}

	public void setRefreshAllRides(boolean shouldRefresh) {
		AppState.getInstance().shouldRefreshAllRides = shouldRefresh;
	}

}
