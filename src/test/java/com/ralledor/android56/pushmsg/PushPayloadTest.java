package com.ralledor.android56.pushmsg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.QueryWebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Payload rules of App365PushReceiver, fed through the manifest-registered receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest extends TestEnv.Settled {
    public static final String SDK_ACTION = "com.igexin.sdk.action.YOUR_PUSH_APPID";

    public static void push(Application app, String payload) {
        Intent i = new Intent(SDK_ACTION);
        i.putExtra("action", 10001);
        i.putExtra("payload", payload.getBytes());
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payloadRules() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);

        // fewer than five fields, or a non-numeric notification id: nothing is posted
        push(app, "7{*#*}m1{*#*}T{*#*}B");
        push(app, "x{*#*}m1{*#*}T{*#*}B{*#*}");
        assertEquals(0, nm.size());

        // five fields, empty file name: the detail by message id, API-key path
        push(app, "7{*#*}m1{*#*}Title one{*#*}Body one{*#*}");
        // a file name: the web page with that name
        push(app, "8{*#*}m2{*#*}Page{*#*}Body two{*#*}http://localhost/notice.html");
        assertEquals(2, nm.size());

        Notification n = nm.getNotification(7);
        assertEquals("Title one", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body one", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        Intent detail = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("m1", detail.getStringExtra("msg_id"));
        assertFalse(detail.getBooleanExtra("need_audit", true));

        Intent page = shadowOf(nm.getNotification(8).contentIntent).getSavedIntent();
        assertEquals(QueryWebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost/notice.html", page.getStringExtra("fileName"));
        assertEquals("我的消息", page.getStringExtra("title"));

        // another message keeps its own tap target; the same notification id replaces the one shown
        push(app, "9{*#*}m4{*#*}Title four{*#*}Body four{*#*}");
        assertEquals("m1", shadowOf(nm.getNotification(7).contentIntent).getSavedIntent().getStringExtra("msg_id"));
        push(app, "7{*#*}m3{*#*}Title three{*#*}Body three{*#*}");
        assertEquals(3, nm.size());
        assertEquals("m3", shadowOf(nm.getNotification(7).contentIntent).getSavedIntent().getStringExtra("msg_id"));
        assertEquals("m4", shadowOf(nm.getNotification(9).contentIntent).getSavedIntent().getStringExtra("msg_id"));

        // action 10002 keeps the client id
        Intent cid = new Intent(SDK_ACTION);
        cid.putExtra("action", 10002);
        cid.putExtra("clientid", "cid-4711");
        app.sendBroadcast(cid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cid-4711", MyContext.getPush_user_client_id());
    }
}
