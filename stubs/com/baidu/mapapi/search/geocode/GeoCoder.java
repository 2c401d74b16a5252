package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Stand-in for the map SDK's geocoder: hands the lookups on to the host's android.location.Geocoder
 * (one per app, over the context given to SDKInitializer) and delivers the results on the main
 * thread, as the SDK does.
 */
public class GeoCoder {
	private static Geocoder host;
	private final Handler main = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	/** The host geocoder the lookups go to. */
	public static synchronized Geocoder host() {
		Context ctx = SDKInitializer.getContext();
		if (host == null && ctx != null) host = new Geocoder(ctx);
		return host;
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		// City and address are joined into one free-text query for the host geocoder, whereas the
		// SDK sends the city as a separate search field.
		final String query = (option.city == null ? "" : option.city) + option.address;
		final Geocoder geocoder = host();
		if (geocoder == null || option.address == null) return false;
		if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
				public void onGeocode(List<Address> addresses) {
					deliverGeo(addresses);
				}

				public void onError(String message) {
					deliverGeo(null);
				}
			});
		} else {
			new Thread(new Runnable() {
				public void run() {
					List<Address> found = null;
					try {
						found = geocoder.getFromLocationName(query, 1);
					} catch (Exception e) {
						// reported as not found
					}
					deliverGeo(found);
				}
			}).start();
		}
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng ll = option.location;
		final Geocoder geocoder = host();
		if (geocoder == null || ll == null) return false;
		new Thread(new Runnable() {
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				try {
					List<Address> found = geocoder.getFromLocation(ll.latitude, ll.longitude, 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
						c.province = a.getAdminArea();
						c.city = a.getLocality();
						c.district = a.getSubLocality();
						result.set(c);
					}
				} catch (Exception e) {
					// reported as not found
				}
				main.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onGetReverseGeoCodeResult(result);
					}
				});
			}
		}).start();
		return true;
	}

	private void deliverGeo(List<Address> addresses) {
		final GeoCodeResult result = new GeoCodeResult();
		if (addresses != null && !addresses.isEmpty() && addresses.get(0).hasLatitude()) {
			Address a = addresses.get(0);
			// The host's latitude and longitude are passed on unconverted, whereas the SDK answers
			// in its own coordinate system.
			result.set(new LatLng(a.getLatitude(), a.getLongitude()));
		}
		main.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onGetGeoCodeResult(result);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
