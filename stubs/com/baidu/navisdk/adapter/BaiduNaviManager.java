package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the navigation SDK's manager (a navigation host): init reports start, key check and
 * success to its listener; route planning reports to its listener on the main thread: a route
 * needs a start and an end node, otherwise planning fails.
 */
public class BaiduNaviManager {
	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
	private static boolean inited;
	private final Handler main = new Handler(Looper.getMainLooper());
	private List<BNRoutePlanNode> lastRoute;

	public interface NaviInitListener {
		void onAuthResult(int status, String msg);

		void initStart();

		void initSuccess();

		void initFailed();
	}

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	public static boolean isNaviInited() {
		return inited;
	}

	public void init(Activity activity, String sdcardRootPath, String appFolderName,
			final NaviInitListener listener, Object ttsCallback) {
		if (listener != null) listener.initStart();
		main.post(new Runnable() {
			public void run() {
				inited = true;
				if (listener != null) {
					// Authorisation always succeeds here, with status 0, and then initSuccess
					// follows, whereas the SDK checks the app key and can report a failed
					// authorisation or call initFailed.
					listener.onAuthResult(0, "");
					listener.initSuccess();
				}
			}
		});
	}

	public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference,
			boolean isGPSNav, final RoutePlanListener listener) {
		final boolean planned = inited && nodes != null && nodes.size() >= 2;
		if (planned) lastRoute = new ArrayList<BNRoutePlanNode>(nodes);
		main.post(new Runnable() {
			public void run() {
				if (planned) listener.onJumpToNavigator();
				else listener.onRoutePlanFailed();
			}
		});
		return planned;
	}

	/** The nodes of the last planned route, or null. */
	public List<BNRoutePlanNode> getLastRoute() {
		return lastRoute;
	}
}
