// Stand-in for Google Play services' fused location provider (needs Play services on a device):
// hands on to the framework's LocationManager, GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	// the provider is one for the app: any client removes what another requested
	private static final Map<LocationCallback, Runnable> removers = new HashMap<>();

	private final LocationManager locationManager;

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {

		LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, request.smallestDisplacement, listener, looper);
		synchronized (removers) {
			removers.put(callback, () -> locationManager.removeUpdates(listener));
		}

	}

	public void removeLocationUpdates(LocationCallback callback) {

		Runnable remover;
		synchronized (removers) {
			remover = removers.remove(callback);
		}
		if (remover != null) {
			remover.run();
		}

	}

}
