/*
 * Stand-in for the AMap location SDK's AMapLocation: a fix from Android's LocationManager, handed
 * on by LocationManagerProxy, with error code 0.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException mException = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
