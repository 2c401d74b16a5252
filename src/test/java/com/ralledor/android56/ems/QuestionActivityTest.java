/*
 * Tests the problem-parcel list and chat screens against the TestEnv server, logged in as one
 * seeded user. The list screen has two tabs over one ListView whose adapter is reloaded on each
 * tab switch. Clicking a row starts QuestionChatActivity with the parcel's id and map; the chat
 * screen shows them as a header above its reply bubbles. One test stops the server partway to
 * check that failed loads and sends show nothing as loaded or sent. The other test walks the
 * seeded data and checks that a reply is stored.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;

/** Problem consultation: the parcel lists, a parcel's thread and a reply, for zhangsan of org 2002. */
@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest extends TestEnv.Settled {

    @Before
    public void setUp() {
        // The login comes after start because it needs the server running.
        TestEnv.start();
        TestEnv.login("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    static String text(View v, int id) {
        // Throws if the view has no TextView with that id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String row(ListAdapter a, int i, ListView lv) {
        // A fresh row view is built with no recycled view, so its text is exactly what the adapter
        // binds for position i.
        View v = a.getView(i, null, lv);
        // Joins four fields with '|' as type|order|branch|date, which the assertions compare
        // whole.
        return text(v, R.id.question_type) + "|" + text(v, R.id.goods_order) + "|" + text(v, R.id.receive_branch) + "|"
                + text(v, R.id.regist_date);
    }

    /** The bubbles of a thread as "time|text". */
    static String thread(QuestionChatActivity chat) {
        LinearLayout content = (LinearLayout) chat.findViewById(R.id.linearLayoutChatContent);
        StringBuilder sb = new StringBuilder();
        // Each child of the chat container is one bubble, written as one line ending in a newline,
        // so an empty thread gives "".
        for (int i = 0; i < content.getChildCount(); i++) {
            sb.append(text(content.getChildAt(i), R.id.handleDate)).append('|').append(text(content.getChildAt(i), R.id.tv_staff)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void withTheServerGoneNothingShowsAsLoadedOrSent() {
        QuestionActivity list = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lv_tab_common_list);
        // Two rows have loaded before the server is stopped, so an empty list afterward shows that
        // the reload happened.
        assertEquals(2, lv.getAdapter().getCount());
        TestEnv.server.stop();
        // the received tab's query fails: no rows, not the registered ones
        ((TabHost) list.findViewById(R.id.tab_host)).getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        // both queries fail as the screen opens
        QuestionActivity again = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.id.lv_tab_common_list)).getAdapter().getCount());
        // a thread whose replies cannot load shows the parcel alone
        java.util.HashMap<String, Object> parcel = new java.util.HashMap<String, Object>();
        parcel.put("questionType", "破损");
        parcel.put("goodsOrder", "SZ20240201");
        parcel.put("receiveBranch", "福田分部");
        parcel.put("handleDate", 0L);
        parcel.put("id", "8001");
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putSerializable("map", parcel);
        // The id extra and the bundle holding "map" are the two extras the list screen is shown to
        // send in the other test.
        Intent open = new Intent(list, QuestionChatActivity.class).putExtra("id", "8001").putExtra("bundle", bundle);
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class, open).setup().get();
        assertEquals("SZ20240201", text(chat.getWindow().getDecorView(), R.id.goodsOrder));
        assertEquals("", thread(chat));
        // a reply that cannot be saved is not shown as sent, and its text stays
        ((EditText) chat.findViewById(R.id.editMessage)).setText("已安排补发");
        chat.findViewById(R.id.btn_send_message).performClick();
        assertEquals("", thread(chat));
        // A send that fails keeps the typed text so it can be sent again.
        assertEquals("已安排补发", ((EditText) chat.findViewById(R.id.editMessage)).getText().toString());
    }

    @Test
    public void parcelsThreadAndReply() {
        QuestionActivity list = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        assertEquals("问题件咨询", ((TextView) list.findViewById(R.id.tv_common_title)).getText().toString());
        ListView lv = (ListView) list.findViewById(R.id.lv_tab_common_list);

        // registered by org 2002, newest first; received by 2002 except the unsent one (status 00)
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("短少|SZ20240202|速达物流总部|2024-05-19 09:30:00", row(lv.getAdapter(), 0, lv));
        assertEquals("破损|SZ20240201|福田分部|2024-05-18 14:05:00", row(lv.getAdapter(), 1, lv));
        TabHost tabs = (TabHost) list.findViewById(R.id.tab_host);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // The second tab shows only the one received parcel.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("错发|SZ20240203|南山分部|2024-05-17 16:45:00", row(lv.getAdapter(), 0, lv));
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        // Switching back reloads the first tab, and idling lets that finish before its row 1 is
        // clicked.
        ShadowLooper.idleMainLooper();

        // a parcel opens its thread with its replies
        shadowOf(lv).performItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(QuestionChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("8001", open.getStringExtra("id"));
        assertEquals("SZ20240201", ((Map<?, ?>) open.getBundleExtra("bundle").getSerializable("map")).get("goodsOrder"));
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class, open).setup().get();
        assertEquals("问题件详情", ((TextView) chat.findViewById(R.id.tv_common_title)).getText().toString());
        assertEquals("破损", text(chat.getWindow().getDecorView(), R.id.questionType));
        assertEquals("福田分部", text(chat.getWindow().getDecorView(), R.id.receiveBranch));
        assertEquals("2024-05-18 14:05:00", text(chat.getWindow().getDecorView(), R.id.registDate));
        assertEquals("2024-05-18 15:00:00|已联系收件人，核实后回复。\n2024-05-18 17:20:00|收件人确认内件完好。\n", thread(chat));

        // an empty reply is refused; a reply sent shows in the thread and is stored under the parcel
        chat.findViewById(R.id.btn_send_message).performClick();
        assertEquals("请编辑内容再发送", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.editMessage)).setText("已安排补发");
        chat.findViewById(R.id.btn_send_message).performClick();
        assertTrue(thread(chat).endsWith("|已安排补发\n"));
        // A successful send clears the input.
        assertEquals("", ((EditText) chat.findViewById(R.id.editMessage)).getText().toString());
        // A second chat screen built from the same intent loads the thread from the server again.
        // Three bubbles, the two seeded plus the reply, show that the reply was stored.
        QuestionChatActivity again = Robolectric.buildActivity(QuestionChatActivity.class, open).setup().get();
        String[] bubbles = thread(again).split("\n");
        assertEquals(3, bubbles.length);
        assertTrue(bubbles[2].endsWith("|已安排补发"));
    }
}
