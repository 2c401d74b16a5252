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

        // a message under another notification id keeps its own tap target; the same id replaces the one shown
        push(app, "7{*#*}m1{*#*}Title one{*#*}Body one{*#*}");
        push(app, "9{*#*}m4{*#*}Title four{*#*}Body four{*#*}");
        assertEquals("m1", shadowOf(nm.getNotification(7).contentIntent).getSavedIntent().getStringExtra("msg_id"));
        push(app, "7{*#*}m3{*#*}Title three{*#*}Body three{*#*}");
        assertEquals(2, nm.size());
        Notification n = nm.getNotification(7);
        assertEquals("Title three", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body three", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("m3", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("msg_id"));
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
