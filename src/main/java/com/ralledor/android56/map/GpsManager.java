/*
 * Wraps the platform LocationManager. Static helpers report whether the GPS and network providers
 * are enabled, pick a best provider by criteria, and create a Baidu GeoCoder bound to a result
 * listener. The instance registers a caller's LocationListener for updates from each enabled
 * provider. Callers stop those updates by passing the same listener to removeUpdates.
 */
package com.ralledor.android56.map;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;

public class GpsManager {
	
	private LocationManager locationMgr;
	private LocationListener listener;
	
	public GpsManager(Context context){
		locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void removeUpdates(LocationListener _listener){
		if(_listener!=null){
			locationMgr.removeUpdates(_listener);
		}
	}

	public void destroy(){
		if(listener!=null){
			locationMgr.removeUpdates(listener);
		}
	}
	
	/**
	 * Returns false if the location service is unavailable.
	 */
	public static boolean isGpsEnabled(Context context){
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(lm==null){
			return false;
		}
		return lm.isProviderEnabled (LocationManager.GPS_PROVIDER);
	}
	
	public static boolean isNetworkProviderEnable(Context context){
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(lm==null){
			return false;
		}
		return lm.isProviderEnabled (LocationManager.NETWORK_PROVIDER);
	}
	
	public static GeoCoder geoCoder(OnGetGeoCoderResultListener geoCoderListener){
		GeoCoder geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
		return geoCoder;
	}
	
	/**
	 * Asks for fine accuracy with altitude and low power, allowing cost. Because enabledOnly is
	 * true, the result is an enabled provider name, or null if none matches.
	 */
	public static String getProvider(LocationManager locationMgr){
		
		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		criteria.setAltitudeRequired(true);

		criteria.setBearingRequired(false);

		criteria.setCostAllowed(true);

		criteria.setPowerRequirement(Criteria.POWER_LOW);

		
		return  locationMgr.getBestProvider(criteria, true);
	}
	
	/**
	 * The returned value is null. Fixes reach the listener from GPS and network providers,
	 * whichever are enabled, at a 2000 ms interval with no minimum distance.
	 */
	public Location getLastLocation(Context context, LocationListener listener){
		GpsManager.getProvider(locationMgr);
		Location location = null;
		if(location==null){
			if (isGpsEnabled(context)){
				locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, listener);
			}
			if (isNetworkProviderEnable(context)){
				locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, listener);
			}
		}
		return location;
	}
	
}
