package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/** Stand-in for the navigation SDK's route guide (a renderer): hands out an empty guide view. */
public class BNRouteGuideManager {
	private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();

	public interface OnNavigationListener {
		void onNaviGuideEnd();

		void notifyOtherAction(int actionType, int arg1, int arg2, Object obj);
	}

	public static BNRouteGuideManager getInstance() {
		return INSTANCE;
	}

	public View onCreate(Activity activity, OnNavigationListener listener) {
		// This view is empty and shows no route guidance, whereas the SDK returns its navigation
		// screen.
		return new FrameLayout(activity);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
