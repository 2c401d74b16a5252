/*
 * Drives the contact list, opened in select mode for consignees, against the test server. It
 * searches, starts the editor for a new consignee, checks the missing-address rule and saves. It
 * then hands the editor's result back so the list reloads and the new row is picked as the order's
 * contact. The server database and the default_user preferences confirm what was stored.
 */
package com.ralledor.android56;

import static com.ralledor.android56.TestEnv.waitFor;
import static com.ralledor.android56.ems.OrderUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/** The contact list (tabs, search, pick) and the contact editor (add, save) on the server. */
@RunWith(RobolectricTestRunner.class)
public class MyContactTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		MyContext.APP_MODE = 2;
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
	}

	ListView rows(MyContactListActivity list, final int count) throws Exception {
		final ListView lv = (ListView) list.findViewById(R.id.lv_mycontacts);
		// The adapter holds one item more than the contacts, so two contacts mean three items.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count + 1);
		return lv;
	}

	String name(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_party_name)).getText().toString();
	}

	@Test
	public void addConsigneeThenPickIt() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MyContactListActivity.class)
				.putExtra("requestType", "selectContact").putExtra("info_type", "receive").putExtra("now_cur_id", "Tab_First");
		// 黄三 is the stored default consignee; saving another one unticked keeps it
		SharedPreferences defaults = RuntimeEnvironment.getApplication().getSharedPreferences("default_user", Context.MODE_PRIVATE);
		// commit writes before the list is built, so the list sees a stored default consignee with
		// contact id 7003.
		defaults.edit().putString("hasDefaultReceive", "yes").putString("Rece_contact_id", "7003").commit();
		MyContactListActivity list = Robolectric.buildActivity(MyContactListActivity.class, it).setup().get();
		final ListView lv = rows(list, 2);
		assertEquals("黄三", name(lv, 0));
		assertEquals("总计：2 条记录", text(list, R.id.tv_nothing));
		type(list, R.id.et_code_name, "1392222000");
		// Identity check: the search counts as done only when a new adapter replaces this one, not
		// merely when a count matches.
		Object shown = lv.getAdapter();
		click(list, R.id.img_query_button);
		waitFor(() -> lv.getAdapter() != shown && lv.getAdapter().getCount() == 3);

		// add a consignee in the editor
		click(list, R.id.tv_add_new);
		// The list starts the editor for a result, and the test builds the editor itself from that
		// intent.
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("consignee", add.getStringExtra("relation_type"));
		MyContactActivity editor = Robolectric.buildActivity(MyContactActivity.class, add).setup().get();
		assertEquals("收货人地址", text(editor, R.id.tv_common_title));
		type(editor, R.id.cet_address_name, "郑九");
		type(editor, R.id.cet_address_phone, "13633330009");
		click(editor, R.id.btn_ok);
		assertEquals("必须输入详细地址！", ShadowToast.getTextOfLatestToast());
		// Confirming the region popup without turning a wheel keeps its initial selection, which
		// the saved district_id 110101 reflects.
		clickIcon(editor.findViewById(R.id.crsb_region_select));
		PopupWindow regions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		regions.getContentView().findViewById(R.id.btn_confirm).performClick();
		type(editor, R.id.cet_address_detail, "长安街1号");
		click(editor, R.id.btn_ok);
		// The editor finishing is the sign that the save completed.
		waitFor(() -> editor.isFinishing());
		JSONObject saved = TestEnv.server.db.one("SELECT * FROM my_contacts WHERE name = '郑九'");
		assertEquals("consignee", saved.getString("relation_type"));
		assertEquals("13633330009", saved.getString("phones"));
		assertEquals("110101", saved.getString("district_id"));
		assertEquals("yes", defaults.getString("hasDefaultReceive", null));

		// back in the list: it reloads the tab, and the new one is picked for the order
		shadowOf(list).receiveResult(add, shadowOf(editor).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		rows(list, 3);
		// The new contact's position depends on the order the server returns, so the first three
		// rows are searched.
		int i = name(lv, 0).equals("郑九") ? 0 : name(lv, 1).equals("郑九") ? 1 : 2;
		assertEquals("郑九", name(lv, i));
		View row = lv.getAdapter().getView(i, null, lv);
		row.findViewById(R.id.Info_linearlayout).performClick();
		// Tapping a row's info area ends the list with result code 2 and the chosen contact as a
		// serialized Map.
		assertEquals(2, shadowOf(list).getResultCode());
		Map<?, ?> picked = (Map<?, ?>) shadowOf(list).getResultIntent().getSerializableExtra("selected_contact");
		assertEquals("郑九", picked.get("contact_name"));
		assertEquals("13633330009", picked.get("phones"));
		assertEquals("北京市", picked.get("city_name"));
	}
}
