/*
 * Mounts MainTabOrderTask in a bare FragmentActivity after a server login. It gives the tests
 * helpers to read the list, run a tab action and wait for its reply, tap a row, and read an
 * order's status from the server database. The constructor waits for the first page, so every
 * helper may assume an adapter is present. load() relies on each reply installing a new adapter
 * and compares the adapter objects before and after. The row readers skip position 0, which is the
 * list header.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.TestEnv.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralledor.android56.TestEnv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The task tab hosted in a plain FragmentActivity after courier 张三's server login. */
class TaskKit {
	FragmentActivity host;
	MainTabOrderTask tab;

	TaskKit() throws Exception {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		tab = new MainTabOrderTask();
		// commitNow attaches the fragment synchronously, so its view exists before list() is first
		// called.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		waitFor(() -> list().getAdapter() != null && !isLoading());
	}

	View view(int id) {
		return tab.getView().findViewById(id);
	}

	ListView list() {
		return ((PullToRefreshListView) view(R.id.lv_tab_common_list)).getRefreshableView();
	}

	/** Runs an action of the tab and waits for the list it loads (each reply sets a new adapter). */
	void load(Runnable action) throws Exception {
		final ListAdapter before = list().getAdapter();
		action.run();
		// The comparison is by identity: a reply that keeps the same adapter object in place never
		// ends this wait.
		waitFor(() -> list().getAdapter() != before && !isLoading());
	}

	private boolean isLoading() {
		// Runs queued main-thread work first, so a dialog dismissed by a posted callback is
		// already seen as closed.
		ShadowLooper.idleMainLooper();
		return org.robolectric.shadows.ShadowProgressDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing();
	}

	/** Switches the inner tab and waits for its first page. */
	void tab(int index) throws Exception {
		load(() -> ((TabHost) view(R.id.th_message)).setCurrentTab(index));
	}

	/** The order numbers listed (the header row excluded). */
	List<String> orderNos() {
		ListAdapter a = list().getAdapter();
		List<String> out = new ArrayList<String>();
		// Adapter item i is order i-1, because the header takes index 0. Each item is a map keyed
		// by column name. For example, 11 adapter items give 10 order numbers.
		for (int i = 1; i < a.getCount(); i++) out.add((String) ((Map<?, ?>) a.getItem(i)).get("order_no"));
		return out;
	}

	List<String> statuses() {
		ListAdapter a = list().getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < a.getCount(); i++) out.add((String) ((Map<?, ?>) a.getItem(i)).get("status"));
		return out;
	}

	/** Taps the row of the order and returns the detail intent the tab starts. */
	Intent open(String orderNo) {
		// Adds one to skip the header. An unlisted order gives indexOf -1, so pos is 0 and the
		// assert fails with the order number as its message.
		int pos = orderNos().indexOf(orderNo) + 1;
		assertTrue(orderNo, pos > 0);
		ListView lv = list();
		// Builds the row view by hand and passes pos as both position and id, since the click
		// handler receives them as given.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return shadowOf(host).getNextStartedActivityForResult().intent;
	}

	static String status(String orderId) throws Exception {
		// Reads directly from the test server's database, without going through the app.
		return (String) TestEnv.server.db.scalar("SELECT status FROM lms_order WHERE id = ?", orderId);
	}
}
