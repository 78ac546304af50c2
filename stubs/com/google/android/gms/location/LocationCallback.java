// Stand-in for Google Play services' LocationCallback (needs Play services on a device).
package com.google.android.gms.location;

public abstract class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}

}
