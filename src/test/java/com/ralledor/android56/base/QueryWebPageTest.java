package com.ralledor.android56.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J47: the query grid's two rule pages load from the app's assets in the web view, with their titles. */
@RunWith(RobolectricTestRunner.class)
public class QueryWebPageTest extends TestEnv.Settled {

	@Test
	public void rulePagesLoadFromAssetsWithTheirTitles() throws Exception {
		String[][] pages = { { "delivery_standard.html", "收寄标准", "单件重量不超过50公斤" },
				{ "forbid_goods_list.html", "禁寄物品", "枪支、弹药" } };
		for (String[] p : pages) {
			// as MainTabQuery opens them
			Intent it = new Intent(RuntimeEnvironment.getApplication(), QueryWebPageActivity.class);
			it.putExtra("fileName", "file:///android_asset/web/" + p[0]);
			it.putExtra("title", p[1]);
			QueryWebPageActivity a = Robolectric.buildActivity(QueryWebPageActivity.class, it).setup().get();
			assertEquals(p[1], ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
			WebView wv = (WebView) a.findViewById(R.id.wv_delivery_standard);
			assertEquals("file:///android_asset/web/" + p[0], shadowOf(wv).getLastLoadedUrl());
			try (InputStream in = a.getAssets().open("web/" + p[0])) {
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				assertTrue(html.contains("<title>" + p[1] + "</title>") && html.contains(p[2]));
			}
		}
	}
}
