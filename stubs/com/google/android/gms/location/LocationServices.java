// Stand-in for Google Play services' LocationServices (needs Play services on a device).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

}
