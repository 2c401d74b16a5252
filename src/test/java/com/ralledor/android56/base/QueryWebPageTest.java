/*
 * Builds the query tab's grid through MainGridsTest and takes the intent the cell at position 7
 * starts. It then runs that screen and checks its title and the page its WebView loaded.
 */
package com.ralledor.android56.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.R;
import com.ralledor.android56.ems.MainGridsTest;
import com.ralledor.android56.ems.MainTabQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The query grid's delivery-rules cell opens the rules page from the app's assets under the cell's label. */
@RunWith(RobolectricTestRunner.class)
public class QueryWebPageTest extends TestEnv.Settled {

	@Test
	public void deliveryRulesCellShowsTheBundledPageUnderItsLabel() {
		// No login is needed; only the server hosts are set.
		TestEnv.start();
		GridView gv = MainGridsTest.grid(new MainTabQuery(), R.id.gvMainQuery);
		// open returns the intent the cell's click started.
		Intent it = MainGridsTest.open(gv, 7);
		QueryWebPageActivity a = Robolectric.buildActivity(QueryWebPageActivity.class, it).setup().get();
		assertEquals("收寄标准", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		WebView wv = (WebView) a.findViewById(R.id.wv_delivery_standard);
		// The shadow records the last loaded URL; nothing is rendered.
		assertEquals("file:///android_asset/web/delivery_standard.html", shadowOf(wv).getLastLoadedUrl());
	}
}
