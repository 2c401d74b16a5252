/*
 * checkUpdate starts a worker thread that runs loadVersionInfo. The resulting map, or null on any
 * failure, goes either to the caller's handler or, posted to the main looper, to tellUser, which
 * needs the UI thread for its toast and dialog.
 */
package com.ralledor.android56.util;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;

/**
 * 版本升级检查：读取服务器上的版本XML（根元素下每个子元素一项，version为整数versionCode，url为安装包地址）。
 * 有handler时把结果Map以消息600/256交给handler，否则自己提示用户。
 */
public class VersionUpdate {
	private Context ctx;
	private String xmlUrl;
	/** 安装包地址；为null时取XML中的url */
	private String apkUrl;

	public VersionUpdate(Context ctx, String xmlUrl, String apkUrl) {
		this.ctx = ctx;
		this.xmlUrl = xmlUrl;
		this.apkUrl = apkUrl;
	}

	/** 在后台线程读取版本XML，结果回到主线程 */
	public void checkUpdate(final Handler handler) {
		// Bound to the main looper whatever thread calls checkUpdate, so tellUser always runs on
		// the UI thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> info = loadVersionInfo();
				if (handler != null) {
					// The map is sent as obj and may be null; arg1 is 256.
					handler.sendMessage(handler.obtainMessage(MsgTypes.CHECK_UPDATE, 256, 0, info));
				} else {
					main.post(new Runnable() {
						@Override
						public void run() {
							tellUser(info);
						}
					});
				}
			}
		}).start();
	}

	private Map<String, String> loadVersionInfo() {
		InputStream in = null;
		try {
			in = new URL(xmlUrl).openStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Map<String, String> info = new HashMap<String, String>();
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				// Depth 2 means direct children of the root. Deeper elements are skipped, and a
				// repeated name keeps its last value.
				if (e == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					info.put(parser.getName(), parser.nextText().trim());
				}
			}
			// A file without a version element is reported as null, the same as a network or parse
			// failure.
			return info.containsKey("version") ? info : null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	private void tellUser(final Map<String, String> info) {
		if (info == null) {
			Toast.makeText(ctx, "检查版本升级失败！请检查网络连接。", Toast.LENGTH_LONG).show();
			return;
		}
		int versionCode = 0;
		try {
			// If the lookup fails, versionCode stays 0, so any positive server version offers the
			// download.
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: server version 16 against installed 15 shows the dialog; 15 against 15 only
		// shows the toast.
		if (Integer.valueOf(info.get("version")) <= versionCode) {
			Toast.makeText(ctx, "已经是最新版本！", Toast.LENGTH_LONG).show();
			return;
		}
		// An apkUrl given to the constructor takes precedence over the url in the XML.
		final String url = apkUrl != null ? apkUrl : info.get("url");
		new AlertDialog.Builder(ctx).setTitle("版本升级")
				.setMessage("有新版本可以升级！" + (info.get("name") != null ? "\n" + info.get("name") : ""))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW hands the address to whatever app handles it.
						ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
