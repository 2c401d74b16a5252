/*
 * Checks the main grids by hosting each tab fragment in a bare FragmentActivity and clicking its
 * cells. grid attaches the fragment and runs pending work before returning the grid view, open
 * clicks a position and returns the next started intent, and assertOpens matches cell i with the
 * i-th expected screen. The operate grid's first cell depends on MyContext.APP_MODE, and under
 * LbexTheme each adapter row carries its matching icon. The query grid also opens
 * QueryWebPageActivity for two cells, and the test checks the file and title extras of the second.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.QueryWebPageActivity;
import com.ralledor.android56.cust.ProgressQueryActivity;
import com.ralledor.android56.cust.QueryPriceActivity;
import com.ralledor.android56.cust.QuerySiteActivity;
import com.ralledor.android56.ems.scan.*;

/** The operate and query grids: each cell opens its screen, the new-order cell by app mode. */
@RunWith(RobolectricTestRunner.class)
public class MainGridsTest extends TestEnv.Settled {

	public static GridView grid(Fragment f, int id) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment at once, and the idle then runs posted work so the grid
		// is filled before it is looked up.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		ShadowLooper.idleMainLooper();
		return (GridView) a.findViewById(id);
	}

	public static Intent open(GridView gv, int position) {
		// The position is also passed as the item id; the intent is taken from the application, so
		// it is found whichever activity started it, and it is consumed.
		gv.performItemClick(gv.getChildAt(position), position, position);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void assertOpens(GridView gv, Class<?>... screens) {
		// Checks only as many cells as screens are given, starting at cell 0.
		for (int i = 0; i < screens.length; i++)
			assertEquals("cell " + i, screens[i].getName(), open(gv, i).getComponent().getClassName());
	}

	@Test
	public void operateGridOpensEachScreenAndTheNewOrderScreenOfTheAppMode() {
		TestEnv.start();
		GridView gv = grid(new MainTabOperate(), R.id.gvMainOperate);
		assertOpens(gv, LtlOrderActivity.class, ReceiveActivity.class, IssueActivity.class, ArrivalActivity.class,
				DeliveryActivity.class, StayActivity.class, ReceiptActivity.class, ExceptionActivity.class,
				QuestionActivity.class, BagInActivity.class, BagOutActivity.class);
		// APP_MODE is static; mode 1 turns the first cell into the order screen with orderType
		// newOrder, and mode 3 into quick order entry.
		MyContext.APP_MODE = 1;
		Intent it = open(gv, 0);
		assertEquals(EmsOrderActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("newOrder", it.getStringExtra("orderType"));
		MyContext.APP_MODE = 3;
		assertEquals(QuickOrderEntryActivity.class.getName(), open(gv, 0).getComponent().getClassName());
	}

	@Test
	public void operateGridUnderTheLbexThemePairsEachCellWithItsIcon() throws Exception {
		TestEnv.start();
		// themeId is private, so it is set through reflection and restored in finally, leaving the
		// former theme for later tests.
		java.lang.reflect.Field theme = MyContext.class.getDeclaredField("themeId");
		theme.setAccessible(true);
		int before = theme.getInt(MyContext.obj());
		theme.setInt(MyContext.obj(), R.style.LbexTheme);
		try {
			GridView gv = grid(new MainTabOperate(), R.id.gvMainOperate);
			assertEquals(11, gv.getAdapter().getCount());
			int[] icons = {R.drawable._lbex_btn_desktop_order_new, R.drawable._lbex_btn_desktop_operate_receive,
					R.drawable._lbex_btn_desktop_operate_question, R.drawable._lbex_btn_desktop_query_question,
					R.drawable.btn_desktop_order_bag_out};
			// Pairs positions with icons by index: cell 0 with the new-order icon, cell 10 with
			// the bag-out icon, and so on.
			int[] cells = {0, 1, 7, 8, 10};
			for (int i = 0; i < cells.length; i++)
				assertEquals("cell " + cells[i], icons[i], ((java.util.Map<?, ?>) gv.getAdapter().getItem(cells[i])).get("itemIcon"));
			// The theme changes only the icons; the first two cells still open the same screens.
			assertOpens(gv, LtlOrderActivity.class, ReceiveActivity.class);
		} finally {
			theme.setInt(MyContext.obj(), before);
		}
	}

	@Test
	public void queryGridOpensEachScreenAndTheRulePages() {
		TestEnv.start();
		GridView gv = grid(new MainTabQuery(), R.id.gvMainQuery);
		assertOpens(gv, ProgressQueryActivity.class, QueryOrderActivity.class, QryScansActivity.class,
				QryReceiptsActivity.class, QryExceptionsActivity.class, QuerySiteActivity.class, QueryPriceActivity.class,
				QueryWebPageActivity.class, QueryWebPageActivity.class, QryOrderRemindActivity.class,
				OrderTimeActivity.class, PerformanceActivity.class);
		// Cell 8 is the second rule page; it is opened again to read its extras, since open
		// consumed the earlier intent.
		Intent it = open(gv, 8);
		assertEquals("file:///android_asset/web/forbid_goods_list.html", it.getStringExtra("fileName"));
		assertEquals("禁寄物品", it.getStringExtra("title"));
	}
}
