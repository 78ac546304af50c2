// Stand-in for Google Play services' LocationResult (needs Play services on a device): the fixes of one update, oldest first.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public class LocationResult {

	static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATIONS";

	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = locations;
	}

	public Location getLastLocation() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}

	public List<Location> getLocations() {
		return locations;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
	}

	public static LocationResult extractResult(Intent intent) {
		List<Location> locations = hasResult(intent) ? intent.getParcelableArrayListExtra(EXTRA_LOCATIONS) : null;
		return locations == null ? null : new LocationResult(locations);
	}

}
