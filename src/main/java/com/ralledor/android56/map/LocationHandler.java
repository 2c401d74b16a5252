/*
 * Callback interface through which a Location is handed to code.
 */
package com.ralledor.android56.map;

import android.location.Location;

public interface LocationHandler {
	public void handle(Location loc);
}
