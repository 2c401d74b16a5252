/*
 * Tests the message fragment against the server replacement. It covers paging five rows at a time
 * through the footer, the four filter tabs, a detail that marks its message read, a tab switch
 * while a page is loading, a reply that comes after the screen is destroyed, and pushes that open
 * either a detail or a web page. rows unwraps the HeaderViewListAdapter that the footer adds, text
 * reads a TextView, and readFlag reads the read flag straight from the server's database.
 * scrollToFooter selects the last row and reports the idle scroll state to the fragment, because
 * Robolectric produces no scroll events. Each test starts the environment, and tearDown stops the
 * server.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.QueryWebPageActivity;
import com.ralledor.android56.pushmsg.MessageDetailActivity;
import com.ralledor.android56.pushmsg.PushPayloadTest;

import bizserver.Fail;

/** The message tabs and a push opening its message, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainTabMessageTest extends TestEnv.Settled {

    @Before
    public void setUp() {
        TestEnv.start();
    }

    @After
    public void tearDown() {
        // Pairs with TestEnv.start in setUp, so every test gets a server that is started again.
        TestEnv.server.stop();
    }

    static ListAdapter rows(ListView lv) {
        // Null until the fragment sets an adapter; after that the list is always wrapped, because
        // the footer is added as a footer view.
        return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String readFlag(String id) throws Exception {
        // toString gives the text 0 or 1, which the tests compare against.
        return TestEnv.server.db.scalar("SELECT read_flag FROM push_msg_log WHERE id = ?", id).toString();
    }

    /** The user scrolls to the footer and lets go. */
    static void scrollToFooter(MainTabMessage tab, ListView lv) {
        // The footer is the last item, so selecting it and laying out makes it visible before the
        // idle state is reported.
        lv.setSelection(lv.getCount() - 1);
        ShadowLooper.idleMainLooper();
        tab.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void messageTabsPagingAndDetail() throws Exception {
        TestEnv.login("zhangsan", "123456");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final MainTabMessage tab = new MainTabMessage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final ListView lv = (ListView) tab.getView().findViewById(R.id.lv_tab_all_list);
        TabHost tabs = (TabHost) tab.getView().findViewById(R.id.th_message);

        // "all": the 12 messages of org 2002, newest first, 5 a page; the footer loads the next pages
        waitFor(() -> rows(lv) != null && rows(lv).getCount() == 5);
        View first = rows(lv).getView(0, null, lv);
        assertEquals("明天的大件货", text(first, R.id.tv_message_title));
        assertEquals("福田分部 李四", text(first, R.id.tv_message_from));
        assertEquals("2024-05-20 10:30:00", text(first, R.id.tv_message_time));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_message_unread).getVisibility());
        // The fourth row's icon is INVISIBLE, not GONE, because that message is already read.
        assertEquals(View.INVISIBLE, rows(lv).getView(3, null, lv).findViewById(R.id.iv_message_unread).getVisibility());
        scrollToFooter(tab, lv);
        // Twelve messages at five a page give 5, then 10, then 12 rows; the third page holds two.
        waitFor(() -> rows(lv).getCount() == 10);
        scrollToFooter(tab, lv);
        waitFor(() -> rows(lv).getCount() == 12);
        assertEquals("收到，谢谢", text(rows(lv).getView(11, null, lv), R.id.tv_message_title));
        scrollToFooter(tab, lv);
        // A further footer scroll loads nothing and shows the last-page toast.
        assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());

        // the other tabs: urges, head office, sites, point to point
        int[] expected = {3, 4, 5, 2};
        String[] firstTitle = {"催单：SZ20240101 请尽快揽件", "端午节期间收派安排", "催单：SZ20240101 请尽快揽件", "明天的大件货"};
        for (int t = 1; t <= 4; t++) {
            tabs.getTabWidget().getChildTabViewAt(t).performClick();
            // n is a final copy of the count, so the wait lambda can capture it.
            final int n = expected[t - 1];
            waitFor(() -> rows(lv).getCount() == n);
            assertEquals(firstTitle[t - 1], text(rows(lv).getView(0, null, lv), R.id.tv_message_title));
        }

        // back on "all", a tap on the unread first row opens its detail, which marks it read
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        // Coming back to all reloads from the first page, five rows.
        waitFor(() -> rows(lv).getCount() == 5);
        // The idle lays out the list's child views, so getChildAt(0) exists to be clicked.
        ShadowLooper.idleMainLooper();
        lv.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail is opened by message id, 7011 for the newest row.
        assertEquals("7011", open.getStringExtra("msg_id"));
        final MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        waitFor(() -> "明天的大件货".equals(text(detail.getWindow().getDecorView(), R.id.tv_message_title)));
        assertEquals("福田分部 李四", text(detail.getWindow().getDecorView(), R.id.tv_message_from));
        // Opening the detail sets the message's read flag on the server to 1.
        assertEquals("1", readFlag("7011"));

        tabs.getTabWidget().getChildTabViewAt(4).performClick();
        waitFor(() -> rows(lv).getCount() == 2);
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        // Leaving and coming back reloads all from the server, so the first row now shows as read.
        waitFor(() -> rows(lv).getCount() == 5);
        assertEquals(View.INVISIBLE, rows(lv).getView(0, null, lv).findViewById(R.id.iv_message_unread).getVisibility());
    }

    @Test
    public void aTabChosenWhilePagingShowsItsOwnRowsOnly() throws Exception {
        TestEnv.login("zhangsan", "123456");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final MainTabMessage tab = new MainTabMessage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final ListView lv = (ListView) tab.getView().findViewById(R.id.lv_tab_all_list);
        waitFor(() -> rows(lv) != null && rows(lv).getCount() == 5);
        // the next page of "all" is on its way when the urges are chosen
        scrollToFooter(tab, lv);
        ((TabHost) tab.getView().findViewById(R.id.th_message)).getTabWidget().getChildTabViewAt(1).performClick();
        // settle() must let the late all page arrive; the list must then still hold only the three
        // urge rows, not the page appended to them.
        settle();
        assertEquals(3, rows(lv).getCount());
        assertEquals("催单：SZ20240101 请尽快揽件", text(rows(lv).getView(0, null, lv), R.id.tv_message_title));
        scrollToFooter(tab, lv);
        // The urges fit on one page, so scrolling to the footer gives the last-page toast at once.
        assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyAfterTheScreenIsClosedIsDropped() throws Exception {
        TestEnv.login("zhangsan", "123456");
        final CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks until the latch opens, or for at most 10 seconds, then fails with
        // BUSY; the failure reaches the client only after the screen is destroyed.
        TestEnv.server.register("api.MessageService/queryForPushMsgLogs", (s, d) -> {
            answer.await(10, TimeUnit.SECONDS);
            throw new Fail("BUSY", "服务器忙");
        });
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainTabMessage()).commitNow();
        // The activity is destroyed before the latch is released, so the reply always arrives
        // late.
        c.pause().stop().destroy();
        answer.countDown();
        // The test passes when settling raises nothing, meaning the late failure touches no
        // destroyed view.
        settle();
    }

    @Test
    public void pushOpensDetailOrWebPage() throws Exception {
        // no login: the push path reads the message with the app's API key
        Application app = RuntimeEnvironment.getApplication();
        // Going by getNotification(21) and getNotification(22) below, the first payload field
        // becomes the notification id and the second is the message id; a payload whose last field
        // is a URL opens a web page.
        PushPayloadTest.push(app, "21{*#*}7004{*#*}端午节期间收派安排{*#*}各网点正常收派{*#*}");
        PushPayloadTest.push(app, "22{*#*}7006{*#*}价格表{*#*}新版价格表{*#*}http://127.0.0.1:" + TestEnv.server.port() + "/price.html");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification's PendingIntent keeps the intent it was built from, and that intent
        // opens the detail.
        Intent open = shadowOf(shadowOf(nm).getNotification(21).contentIntent).getSavedIntent();
        final MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        final View d = detail.getWindow().getDecorView();
        waitFor(() -> "端午节期间收派安排".equals(text(d, R.id.tv_message_title)));
        assertEquals("速达物流总部", text(d, R.id.tv_message_from));
        assertEquals("2024-05-20 08:00:00", text(d, R.id.tv_message_time));
        // Reading the detail from a push marks the message read just as the session path does.
        assertEquals("1", readFlag("7004"));

        Intent page = shadowOf(shadowOf(nm).getNotification(22).contentIntent).getSavedIntent();
        QueryWebPageActivity web = Robolectric.buildActivity(QueryWebPageActivity.class, page).setup().get();
        assertEquals("我的消息", text(web.getWindow().getDecorView(), R.id.tv_common_title));
        WebView wv = (WebView) web.findViewById(R.id.wv_delivery_standard);
        assertEquals("http://127.0.0.1:" + TestEnv.server.port() + "/price.html", shadowOf(wv).getLastLoadedUrl());
        // The web page path leaves the message unread.
        assertEquals("0", readFlag("7006"));
    }

    @Test
    public void detailErrorsShowAsToast() throws Exception {
        // over the session, another org's message is not found and stays unread
        TestEnv.login("zhangsan", "123456");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("msg_id", "7013");
        Robolectric.buildActivity(MessageDetailActivity.class, open).setup();
        waitFor(() -> "消息不存在!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", readFlag("7013"));

        // from a push, a wrong API key is refused
        TestEnv.server.authCode = "OTHER_CODE";
        // need_audit false sends the detail down the push path, which uses the API key instead of
        // the session.
        open.putExtra("msg_id", "7004").putExtra("need_audit", false);
        Robolectric.buildActivity(MessageDetailActivity.class, open).setup();
        waitFor(() -> "授权码错误!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused read leaves the message unread.
        assertEquals("0", readFlag("7004"));
    }
}
