/*
 * Drives the app's order-entry screens from Robolectric tests the way a user would: it opens a
 * screen from the operate grid, types, clicks, picks from dialogs and lists, and hands activity
 * results back by hand. Every helper that triggers UI work idles the main looper afterward, so
 * posted handlers have run before the caller checks anything. Screens started for a result are
 * never launched automatically. The helpers build them from the recorded intent and deliver their
 * result code and intent to the caller with receiveResult. savedExpressOrder chains these helpers
 * into a complete order saved under app mode 1.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.MyContactListActivity;
import com.ralledor.android56.R;
import com.ralledor.android56.base.AddressActivity;
import com.ralledor.android56.component.CustomLabelEditView;

/** What a user does on the order, address and contact screens, for the order-entry tests. */
public class OrderUi {

	/** In the app mode, the operate grid's new-order cell (the first) opens the screen. */
	public static <T extends Activity> T open(Class<T> screen, int appMode) {
		// APP_MODE is a static global, so it is set before the fragment is built and stays
		// assigned for whatever runs later in the same JVM.
		com.ralledor.android56.MyContext.APP_MODE = appMode;
		// A bare FragmentActivity hosts MainTabOperate, so the grid can be driven without building
		// the app's main screen.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow adds the fragment synchronously, so its view exists once the looper has been
		// idled.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainTabOperate()).commitNow();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) host.findViewById(R.id.gvMainOperate);
		// The click passes child view 0 with position 0 and id 0, and the grid's own listener
		// decides which screen to start.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Robolectric records started intents instead of launching them. Reading from the
		// application shadow catches the start whichever context made it.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails at once if the cell leads to a different screen than the caller expects.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	public static void waitToast(final String text) throws Exception {
		// Polls through TestEnv.waitFor until the latest toast matches exactly. An earlier toast
		// with other text does not satisfy it.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void click(Activity a, int id) {
		// performClick runs the listener synchronously, and idling then runs whatever it posted.
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the icon of a labelled view (CustomLabelEditView, CustomLabelCombo, region box). */
	public static void clickIcon(View labelled) {
		// The view must be a ViewGroup or the cast throws. Every ImageView child that has a
		// listener is clicked, in child order.
		ViewGroup g = (ViewGroup) labelled;
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof ImageView && g.getChildAt(i).hasOnClickListeners())
				g.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity a, int id, String text) {
		View v = a.findViewById(id);
		// CustomLabelEditView is set through its own setter. Any other view is treated as a
		// TextView and focused first, so listeners that depend on focus see the change.
		if (v instanceof CustomLabelEditView)
			((CustomLabelEditView) v).setText(text);
		else {
			v.requestFocus();
			((TextView) v).setText(text);
		}
		ShadowLooper.idleMainLooper();
	}

	public static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Reads the same two kinds of view that type writes.
		return v instanceof CustomLabelEditView ? ((CustomLabelEditView) v).getText() : ((TextView) v).getText().toString();
	}

	/** Picks the entry whose value is value in the latest pick list (UIToolkit.popupListDialog). */
	public static void pickFromList(String value) {
		// Only the most recent AlertDialog is examined.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Adapter ad = shadowOf(d).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Items are compared with equals against the string, so the adapter's items must be
			// the strings themselves.
			if (value.equals(ad.getItem(i))) {
				shadowOf(d).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				// Clears the recorded dialog so a later pick cannot find this one again.
				ShadowAlertDialog.reset();
				return;
			}
		}
		fail(value + " not offered");
	}

	/** In the open SelectDialog: downloads the list from the server, then picks the row named name. */
	public static void downloadAndPick(String name) throws Exception {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog of any kind is used, so this must follow directly after the
		// SelectDialog opens.
		d.findViewById(R.id.btn_download).performClick();
		final ListView lv = (ListView) d.findViewById(R.id.lv_person);
		// Waits until the adapter exists and holds more than one item.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Rows are maps matched on their "name" key. Items of any other type are skipped.
			if (item instanceof Map && name.equals(((Map<?, ?>) item).get("name"))) {
				// The view is null, and the position and id both equal the index.
				lv.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(name + " not in the list");
	}

	/**
	 * The contact list the screen just opened (for a result): waits for the server's list, taps the
	 * contact named name and hands its result back to the screen.
	 */
	public static void pickContact(Activity screen, String name) throws Exception {
		// Takes the intent the screen started for a result, so this must come right after the
		// click that opened the contact list.
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		final MyContactListActivity list = Robolectric.buildActivity(MyContactListActivity.class, open).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.lv_mycontacts);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		// The last adapter position is never checked. Each row is built with getView and no
		// recycled view, so its text comes from the adapter's binding.
		for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.tv_party_name)).getText().toString())) {
				// Tapping the row must finish the list; otherwise the assertion fails before any
				// result is passed on.
				row.findViewById(R.id.Info_linearlayout).performClick();
				assertTrue(list.isFinishing());
				shadowOf(screen).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(name + " not in the contact list");
	}

	/** Taps the address box, picks the contact in the address screen and confirms it. */
	public static void addressFromContact(Activity screen, int box, String name) throws Exception {
		// click idles the looper, so the address screen's start has been recorded before it is
		// fetched.
		click(screen, box);
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class, open).setup().get();
		click(address, R.id.btn_query_people);
		// The contact list is opened from the address screen, and its result goes to that screen,
		// not to the order screen.
		pickContact(address, name);
		click(address, R.id.btn_address_ok);
		assertTrue(address.isFinishing());
		shadowOf(screen).receiveResult(open, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** A new express order EMS0100 (陈一 to 黄三, 2 配件, freight 25), saved from the new-order screen. */
	public static EmsOrderActivity savedExpressOrder() throws Exception {
		EmsOrderActivity a = open(EmsOrderActivity.class, 1);
		type(a, R.id.cle_delivery_orderno, "EMS0100");
		addressFromContact(a, R.id.ci_send_person_address, "陈一");
		addressFromContact(a, R.id.ci_receive_person_address, "黄三");
		type(a, R.id.cet_cargo_name, "配件");
		type(a, R.id.cet_cargo_number, "2");
		type(a, R.id.cet_fee_freight, "25");
		click(a, R.id.tv_order_new_save);
		// Returns once the success toast appears, with the screen still open for the caller to
		// inspect.
		waitToast("订单提交成功！");
		return a;
	}
}
