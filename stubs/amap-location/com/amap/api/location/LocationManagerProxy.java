/*
 * Stand-in for the AMap location SDK's LocationManagerProxy, which is not served in the form that
 * ActivityMain calls. It hands on to Android's LocationManager: the "lbs" provider is the network
 * provider, and while GPS is enabled each request also listens to the GPS provider. Every fix
 * reaches the listener as an AMapLocation with error code 0.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getInstance call builds a new proxy with its own list of forwarders, one per provider and
 * listener, so updates can be removed only through the proxy that requested them; setGpsEnable
 * adds a GPS forwarder beside each network one, or stops every GPS forwarder, and removeUpdates
 * and destory unregister the matching forwarders from LocationManager.
 */
public class LocationManagerProxy {
	private final LocationManager mManager;
	private final List<Forwarder> mForwarders = new ArrayList<Forwarder>();
	private boolean mGpsEnable = false;

	/* One provider's updates for one listener */
	private class Forwarder implements LocationListener {
		final String provider;
		final long minTime;
		final float minDistance;
		final AMapLocationListener target;

		Forwarder(String provider, long minTime, float minDistance, AMapLocationListener target) {
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.target = target;
		}
		public void onLocationChanged(Location location) {
			target.onLocationChanged(new AMapLocation(location));
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			target.onStatusChanged(provider, status, extras);
		}
		public void onProviderEnabled(String provider) {
			target.onProviderEnabled(provider);
		}
		public void onProviderDisabled(String provider) {
			target.onProviderDisabled(provider);
		}
	}

	private LocationManagerProxy(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		listen("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider, minTime, minDistance, listener);
		if (mGpsEnable && !LocationManager.GPS_PROVIDER.equals(provider))
			listen(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
	}

	public void setGpsEnable(boolean enable) {
		if (enable == mGpsEnable) return;
		mGpsEnable = enable;
		for (Forwarder f : new ArrayList<Forwarder>(mForwarders)) {
			if (enable && f.provider.equals(LocationManager.NETWORK_PROVIDER))
				listen(LocationManager.GPS_PROVIDER, f.minTime, f.minDistance, f.target);
			if (!enable && f.provider.equals(LocationManager.GPS_PROVIDER))
				stop(f);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		for (Forwarder f : new ArrayList<Forwarder>(mForwarders)) {
			if (f.target == listener) stop(f);
		}
	}

	public void destory() {
		for (Forwarder f : new ArrayList<Forwarder>(mForwarders)) stop(f);
	}

	private void listen(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		Forwarder f = new Forwarder(provider, minTime, minDistance, listener);
		mForwarders.add(f);
		mManager.requestLocationUpdates(provider, minTime, minDistance, f);
	}

	private void stop(Forwarder f) {
		mManager.removeUpdates(f);
		mForwarders.remove(f);
	}
}
