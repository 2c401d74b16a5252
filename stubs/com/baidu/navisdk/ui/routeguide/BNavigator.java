package com.baidu.navisdk.ui.routeguide;

/** Stand-in for the navigation SDK's navigator: starting reports notifyStartNav to its listener. */
public class BNavigator {
	private static final BNavigator INSTANCE = new BNavigator();
	private IBNavigatorListener listener;
	private boolean navigating;

	public static BNavigator getInstance() {
		return INSTANCE;
	}

	public void setListener(IBNavigatorListener listener) {
		this.listener = listener;
	}

	public void startNav() {
		navigating = true;
		if (listener != null) listener.notifyStartNav();
	}

	public boolean isNavigating() {
		return navigating;
	}
}
