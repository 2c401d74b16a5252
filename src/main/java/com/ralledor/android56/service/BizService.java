/*
 * One worker thread, started in onCreate, repeats commitData and a one-minute sleep until
 * onDestroy sets stopped and interrupts the sleep. Each round pushes pending local data, pulls
 * orders, then records the counts in the static info and broadcasts. The static instance lets code
 * reach the service without binding; it is null before creation and after destruction.
 */
package com.ralledor.android56.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.util.Util;

import java.util.Date;

/**
 * 后台业务服务：登录后由MainActivity绑定。运行期间定时上传未提交的扫描、签收、问题件和订单状态
 * (设置auto_commit关闭时不上传)，并把待揽件订单同步到本地(揽件界面选择订单用)，
 * 然后记下info并广播com.ralledor.COMMIT_DATA，打开的扫描界面据此刷新列表。
 */
public class BizService extends Service implements Runnable {
	public static final String ACTION_COMMIT_DATA = "com.ralledor.COMMIT_DATA";
	/** 两次上传之间的间隔(毫秒) */
	private static final long INTERVAL = 60 * 1000;

	private static BizService instance = null;
	/** 最近一次上传的结果 */
	public static String info = null;

	private final IBinder binder = new MyBinder();
	/**
	 * Volatile because the worker thread reads what onDestroy writes on the main thread.
	 */
	private volatile boolean stopped = false;
	private Thread worker;

	public class MyBinder extends Binder {
		public BizService getService() {
			return BizService.this;
		}
	}

	public static BizService obj() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		stopped = false;
		worker = new Thread(this, "BizService");
		worker.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		worker.interrupt();
		instance = null;
		super.onDestroy();
	}

	@Override
	public void run() {
		while (!stopped) {
			commitData();
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// onDestroy
			}
		}
	}

	/** 上传一轮待提交数据，同步待揽件订单 */
	private void commitData() {
		int scans = 0, receipts = 0, exceptions = 0, statuses = 0, orders = 0;
		try {
			ScanDao scanDao = new ScanDao(this, null);
			OrderDao orderDao = new OrderDao(this);
			if (getSharedPreferences("android56", Context.MODE_PRIVATE).getBoolean("auto_commit", true)) {
				// 每次最多10条扫描，满10条说明可能还有
				int n;
				do {
					n = scanDao.commitScans(null);
					scans += n;
				} while (n >= 10 && !stopped);
				receipts = scanDao.commitReceipts();
				exceptions = scanDao.commitExceptions();
				statuses = orderDao.commitOrderStatus();
			}
			// Order sync runs even when automatic upload is turned off.
			orders = orderDao.syncOrdersFromServer();
		} catch (Exception ex) {
			Log.e("BizService", "commitData", ex);
		}
		info = Util.formatDate(new Date(), "yyyy-MM-dd HH:mm") + " 扫描" + scans + " 签收" + receipts
				+ " 问题件" + exceptions + " 订单状态" + statuses + " 订单" + orders;
		Intent it = new Intent(ACTION_COMMIT_DATA);
		it.setPackage(getPackageName());
		sendBroadcast(it);
	}
}
