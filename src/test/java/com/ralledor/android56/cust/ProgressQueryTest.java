/*
 * Tests the tracking screens against the test server: the query screen validates the number and
 * starts the result screen, which loads the order's steps or shows an error. scan registers a
 * barcode scanner activity and answers CaptureBarcodeActivity's request, so the number reaches the
 * query screen's field. The result helper builds whatever screen was started and waits for its
 * load.
 */
package com.ralledor.android56.cust;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.CustomLabelEditView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Tracking a number typed or scanned shows the order's steps; an unknown number its message. */
@RunWith(RobolectricTestRunner.class)
public class ProgressQueryTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
	}

	/** Runs the result screen the query screen started until its list or error shows. */
	static ProgressQueryResultActivity result(Intent started) throws Exception {
		// The started intent must name the result screen before it is built.
		assertEquals(ProgressQueryResultActivity.class.getName(), started.getComponent().getClassName());
		ProgressQueryResultActivity r = Robolectric.buildActivity(ProgressQueryResultActivity.class, started).setup().get();
		// Success and failure both end the wait: an adapter on the list, or the error text
		// becoming visible.
		TestEnv.waitFor(() -> ((ListView) r.findViewById(R.id.lv_order_progress)).getAdapter() != null
				|| r.findViewById(R.id.tv_order_progress_error).getVisibility() == View.VISIBLE);
		return r;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void typedNumberShowsTheStepsNewestFirst() throws Exception {
		ProgressQueryActivity q = Robolectric.buildActivity(ProgressQueryActivity.class).setup().get();
		View icon = q.findViewById(R.id.cle_delivery_orderno).findViewById(R.id.iv_icon);
		icon.performClick();
		// An empty field only shows a toast, and no screen is started.
		assertEquals("请输入有效的运单号码。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(q).getNextStartedActivity());

		((CustomLabelEditView) q.findViewById(R.id.cle_delivery_orderno)).setText("SD20260001");
		icon.performClick();
		ProgressQueryResultActivity r = result(shadowOf(q).getNextStartedActivity());
		assertEquals("SD20260001", text(r, R.id.tv_order_no));
		assertEquals("陈一", text(r, R.id.tv_customer_name));
		assertEquals("上海市.浦东新区", text(r, R.id.tv_delivery_dest));
		ListView lv = (ListView) r.findViewById(R.id.lv_order_progress);
		// 3 status changes and 4 scans, newest (the sign-off) first
		assertEquals(7, lv.getAdapter().getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("[已签收] 已签收，签收人：黄三", text(first, R.id.tv_progress_item_text));
		// Only the end of the time is checked, so the date part does not matter.
		assertTrue(text(first, R.id.tv_progress_item_time).endsWith("10:30"));
		View last = lv.getAdapter().getView(6, null, lv);
		assertEquals("[新增] 客户已下单", text(last, R.id.tv_progress_item_text));
		// The last row hides its connecting line.
		assertEquals(View.GONE, last.findViewById(R.id.ll_progress_item_line).getVisibility());
	}

	/** The host's part: the zxing scanner app, which CaptureBarcodeActivity starts, reads the code. */
	public static void scan(Intent captureIntent, String code) {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The scanner activity and a SCAN filter with the default category are registered so the
		// intent CaptureBarcodeActivity starts resolves to an installed activity.
		pm.addActivityIfNotPresent(scanner);
		IntentFilter f = new IntentFilter("com.google.zxing.client.android.SCAN");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, f);
		CaptureBarcodeActivity c = Robolectric.buildActivity(CaptureBarcodeActivity.class, captureIntent).setup().get();
		ShadowActivity.IntentForResult zxing;
		// Other activities started for a result are skipped until the SCAN request.
		do zxing = shadowOf(c).getNextStartedActivityForResult();
		while (!"com.google.zxing.client.android.SCAN".equals(zxing.intent.getAction()));
		// Answers the request the way the scanner would: RESULT_OK with the code and its format as
		// extras.
		shadowOf(c).receiveResult(zxing.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code)
				.putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		// Idling delivers what CaptureBarcodeActivity sends on after the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Overload for row views; the Activity version above is picked for screens.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void scannedNumberIsQueriedAndUnknownNumberShowsItsMessage() throws Exception {
		ProgressQueryActivity q = Robolectric.buildActivity(ProgressQueryActivity.class).setup().get();
		q.findViewById(R.id.btn_scan_barcode).performClick();
		Intent scan = shadowOf(q).getNextStartedActivity();
		assertEquals(CaptureBarcodeActivity.class.getName(), scan.getComponent().getClassName());
		// the scanner: zxing answers, CaptureBarcodeActivity broadcasts the number back
		scan(scan, "SD20260002");
		// A second idle lets the query screen take the broadcast number into its field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SD20260002", ((CustomLabelEditView) q.findViewById(R.id.cle_delivery_orderno)).getText());
		q.findViewById(R.id.cle_delivery_orderno).findViewById(R.id.iv_icon).performClick();
		ProgressQueryResultActivity r = result(shadowOf(q).getNextStartedActivity());
		// This order has two progress rows.
		assertEquals(2, ((ListView) r.findViewById(R.id.lv_order_progress)).getAdapter().getCount());

		// The result screen is built straight from an intent with order_no, skipping the query
		// screen.
		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ProgressQueryResultActivity.class).putExtra("order_no", "NO-SUCH-1");
		r = result(unknown);
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_order_progress_error).getVisibility());
		// On error, the order's info block is hidden.
		assertEquals(View.GONE, r.findViewById(R.id.ll_order_progress_info).getVisibility());
	}
}
