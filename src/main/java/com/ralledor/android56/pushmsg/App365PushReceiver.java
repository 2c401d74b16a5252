/*
 * Handles push broadcasts according to their "action" int extra. Action 10001 carries a payload
 * that becomes a system notification. Action 10002 carries a client id, which is stored with
 * MyContext.setPush_user_client_id. All other actions are ignored. The payload text is split on
 * the "{*#*}" separator into at least five fields: notification id, message id, title, body text,
 * and an optional page file name. Tapping the notification opens QueryWebPageActivity when the
 * file name is present, and MessageDetailActivity with the message id when it is not.
 */
package com.ralledor.android56.pushmsg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.base.QueryWebPageActivity;
import com.ralledor.android56.util.StringHelper;

public class App365PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("App365PushReceiver", "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {

                    // Decoded with the platform's default charset.
                    String text = new String(payload);
                    // The limit of -1 keeps empty trailing fields. So
                    // "7{*#*}m1{*#*}Hi{*#*}Body{*#*}" still gives five fields, the last one empty,
                    // and opens MessageDetailActivity.
                    String[] arrayString = text.split("\\{\\*#\\*\\}", -1);
                    if (arrayString.length < 5) {
                        Log.w("App365PushReceiver", "invalid payload");
                        break;
                    }
                    int notifyId;
                    try {
                        // Surrounding spaces are trimmed. A non-numeric id drops the whole
                        // message, since the id is needed for both the request code and the notify
                        // call.
                        notifyId = Integer.parseInt(arrayString[0].trim());
                    } catch (NumberFormatException e) {
                        Log.w("App365PushReceiver", "invalid notification id");
                        break;
                    }
                    Intent activityIntent;
                    if(!StringHelper.IsNullOrEmpty(arrayString[4])){
                    	activityIntent = new Intent(context, QueryWebPageActivity.class);
                    	activityIntent.putExtra("fileName", arrayString[4]);
                    	activityIntent.putExtra("title", "我的消息");
                    } else {
                    	activityIntent = new Intent(context, MessageDetailActivity.class);
                    	activityIntent.putExtra("msg_id", arrayString[1]);
                    	// MessageDetailActivity negates this extra, so false here makes it call
                    	// its service with needAudit true.
                    	activityIntent.putExtra("need_audit", false);
                    }

                    // The notification id as request code gives each notification its own
                    // PendingIntent, so a tap opens its own message.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The channel id "push" must match the channel created below, or Android 8+
                    // will not show the notification.
                    Notification notification = new NotificationCompat.Builder(context, "push")
                            .setSmallIcon(R.drawable.icon_push)
                            .setTicker(arrayString[2])
                            .setContentTitle(arrayString[2])
                            .setContentText(arrayString[3])
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(pendingIntent)
                            .build();

                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Android 8+ shows a notification only on a channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // This runs for every message. Android keeps a single channel per id, so
                        // calling it again does not add more channels.
                        nm.createNotificationChannel(new NotificationChannel("push", "我的消息", NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    // A later payload with the same id replaces this notification instead of
                    // adding another one.
                    nm.notify(notifyId, notification);
                    Log.i("App365PushReceiver,nm_id",arrayString[0]);
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                MyContext.setPush_user_client_id(cid);
                Log.e("App365PushReceiver", "成功获取ClientId:" + bundle.getString("clientid"));
                break;

            default:
                break;
        }
    }
}
