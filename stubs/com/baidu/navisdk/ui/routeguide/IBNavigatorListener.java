package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.model.datastruct.LocData;
import com.baidu.navisdk.model.datastruct.SensorData;

/** Stand-in for the navigation SDK's navigator callback. */
public interface IBNavigatorListener {
	void onYawingRequestSuccess();

	void onYawingRequestStart();

	void onPageJump(int jumpTiming, Object arg);

	void notifyViewModeChanged(int mode);

	void notifyStartNav();

	void notifySensorData(SensorData data);

	void notifyOtherAction(int actionType, int arg1, int arg2, Object obj);

	void notifyNmeaData(String data);

	void notifyLoacteData(LocData data);

	void notifyGPSStatusData(int status);
}
