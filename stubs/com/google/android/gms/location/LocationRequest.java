// Stand-in for Google Play services' LocationRequest (needs Play services on a device): what a request for location updates asks for.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;
	long fastestInterval;
	int priority;
	float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float metres) {
		smallestDisplacement = metres;
		return this;
	}

}
