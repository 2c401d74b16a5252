/*
 * Wraps a Baidu LocationClient that starts requesting fixes as soon as the helper is built and
 * forwards results to the caller's Handler as Messages. The inner listener reads the outer fields,
 * so the handler, the one-shot flag and the client are shared between construction, stop and the
 * callbacks. In repeating mode the holder must call stop to end updates.
 */
package com.ralledor.android56.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralledor.android56.MsgTypes;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class GpsBaiduHelper {

	private Handler locHandler;
	private boolean isOnlyOnce;
	
	private LocationClient mLocClient;
	private MyLocationListenner myLocationListenner;
	
	/**
	 * 用百度地图获取位置
	 * 
	 * @param context 上下文
	 * @param mHandler 获取信息后的调用
	 * @param spanTime  多长时间获取一次位置信息（秒）
	 * @param oneTime 执行多次还是一次
	 */
	public GpsBaiduHelper(Context context, Handler mHandler, int spanTime, boolean oneTime) {
		this.isOnlyOnce = oneTime;
		this.locHandler = mHandler;
		
		myLocationListenner = new MyLocationListenner();
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(myLocationListenner);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedAddress(true); // 地址位置
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// spanTime is in seconds and the option takes milliseconds, so 5 becomes 5000.
		option.setScanSpan(spanTime * 1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 停止定位：多次定位时由持有者在结束时调用
	 */
	public void stop() {
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(myLocationListenner);
	}

	/**
	 * 监听类
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			// In one-shot mode the client is stopped and detached on the first callback, and a
			// message is always sent, FETCH_LOCATION_INFO_FAILED when location is null; in
			// repeating mode null results are dropped silently.
			if (isOnlyOnce) {
				mLocClient.stop();
				mLocClient.unRegisterLocationListener(myLocationListenner);
			}
			if (location != null || isOnlyOnce) {
				Message msg = new Message();
				if (location == null) {
					msg.what = MsgTypes.FETCH_LOCATION_INFO_FAILED;
				} else {
					msg.what = MsgTypes.FETCH_LOCATION_INFO_SUCCESS;
					msg.obj = location;
				}
				locHandler.sendMessage(msg);
			}
		}
	}
}
