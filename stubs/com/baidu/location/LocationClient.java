package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.GeoCoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the location SDK's client (a device): each round reads the host's last known
 * position from android.location.LocationManager (gps, then network, then passive), adds its
 * address from android.location.Geocoder (the one GeoCoder.host() shares) when the options ask for one, and reports it to the
 * listeners on the main thread; a round without a host position reports nothing. Coordinates are passed on as
 * the host gives them. A scan span of 1000 ms or more repeats the round until stop().
 */
public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable round = new Runnable() {
		public void run() {
			if (!started) return;
			new Thread(new Runnable() {
				public void run() {
					final BDLocation loc = readFix();
					main.post(new Runnable() {
						public void run() {
							if (!started) return;
							if (loc != null) {
								for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
									l.onReceiveLocation(loc);
								}
							}
							if (started && option.scanSpan >= 1000) main.postDelayed(round, option.scanSpan);
						}
					});
				}
			}).start();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) return;
		started = true;
		main.post(round);
	}

	public void stop() {
		started = false;
		main.removeCallbacks(round);
	}

	/** Converts between coordinate systems; the stand-in keeps the host's coordinates. */
	public static BDLocation getBDLocationInCoorType(BDLocation location, String coorType) {
		return location.copy();
	}

	private BDLocation readFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String p : PROVIDERS) {
			try {
				// getLastKnownLocation only reads a fix the host already has and never makes the
				// device locate anew, whereas the SDK runs its own positioning on each round.
				if (lm != null) fix = lm.getLastKnownLocation(p);
			} catch (SecurityException e) {
				// no permission: no position from this provider
			}
			if (fix != null) break;
		}
		// With no host position the round ends silently, whereas the SDK still calls its
		// listeners, with a location type that marks the failure.
		if (fix == null) return null;
		BDLocation loc = new BDLocation(fix);
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				Geocoder host = GeoCoder.host();
				if (host == null) host = new Geocoder(context);
				List<Address> found = host.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (found != null && !found.isEmpty()) loc.setAddress(found.get(0));
			} catch (Exception e) {
				// no address: the position alone is reported
			}
		}
		return loc;
	}
}
