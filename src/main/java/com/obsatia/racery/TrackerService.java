/*
 * A foreground service follows the device location during a run, filters each fix, adds up the
 * distance and signals progress with vibration and sound. onCreate registers a "stop" receiver,
 * posts the persistent notification and, when fine location permission is granted, requests fused
 * location updates. Each fix passes through checkResetTotals, processLocation, updateTotals and
 * updateGPSInfo, in that order. The RACERY_APP_PREFS shared preferences carry data both ways:
 * route distance, the tracking flag and a reset request come in, and the total, the points and a
 * status string go out. A "stop" broadcast resets the counters, removes the updates and ends the
 * service.
 */
package com.obsatia.racery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TrackerService extends Service {
	private static final String TAG = TrackerService.class.getSimpleName();

	Context context = this;
    ArrayList<Location> locationList = new ArrayList<Location>();
    Vibrator vibrator;

	/**
	 * Whole meters accepted since the last reset, because each step is cast from float to long.
	 */
	long totalDistance = 0;
    /**
     * Total distance at the last progress beep; the next beep waits until the total is at least
     * 160 m above it.
     */
    long lastbeepDistance = 0;
	long remainingDistance = 0;
	long routeDistance = 0;
    boolean isTracking = false;
    /**
     * Elapsed realtime in ms taken at the first fix; zero means the clock has not started, and it
     * is the base for the Kalman timestamps.
     */
    long runStartTimeInMillis;

    PendingIntent mPendingIntent = null;
    /**
     * Speed of the last stored fix, used as the Kalman process noise for the next fix.
     */
    float currentSpeed = 0;
    KalmanLatLong kalmanFilter = new KalmanLatLong(3);

	/**
	 * Lets the finish signal fire only once until resetTrackingData clears it.
	 */
	Boolean routeFinished = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		buildNotification();
		requestLocationUpdates();
		resetTrackingData();
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}

	// whether location updates have already been requested
	boolean mIsReceivingUpdates = false;

	public void resetTrackingData() {

		totalDistance = 0;
		lastbeepDistance = 0;
		routeFinished = false;

		locationList = new ArrayList<Location>();

	}

	/**
	 * A stored total of -1 is a reset request; after the reset the next updateTotals writes the
	 * new total over the -1, so the reset happens just once.
	 */
	protected void checkResetTotals() {

		SharedPreferences prefs  = context.getSharedPreferences("RACERY_APP_PREFS", MODE_PRIVATE);
		long totalCounter = prefs.getLong("RACERY_TRACKED_TOTAL_DISTANCE", 0);
		if (totalCounter == -1) {

			resetTrackingData();

		}

		remainingDistance = prefs.getLong("RACERY_REMAINING_DISTANCE", 0);
		routeDistance = prefs.getLong("RACERY_ROUTE_DISTANCE", 0);
		isTracking = prefs.getBoolean("RACERY_IS_TRACKING", false);

	}

	private void buildNotification() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later the receiver is registered as not exported, so broadcasts from other
			// apps do not reach it.
			registerReceiver(stopReceiver, new IntentFilter("stop"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stopReceiver, new IntentFilter("stop"));
		}
		PendingIntent.getBroadcast(this, 0, new Intent("stop"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// Create the persistent notification
		String channel = createChannel();
		Notification notification = new NotificationCompat.Builder(this, channel)
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setContentTitle("Racery location tracking active")
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();

		startForeground(1, notification);

	}

	/**
	 * Returns the channel id on every version; below O no channel is created. If the manager is
	 * missing, the service stops itself but the id is still returned.
	 */
	private synchronized String createChannel() {

		NotificationManager mNotificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String name = "Racery location tracking";
		int importance = NotificationManager.IMPORTANCE_LOW;
		String id = "Racery location channel";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);

			// Configure the notification channel.
			mChannel.enableLights(true);
			// Sets the notification light color for notifications posted to this
			// channel, if the device supports this feature.
			mChannel.setLightColor(Color.BLUE);

			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(mChannel);
			} else {
				stopSelf();
			}
		}
		return id;
	}

	private void requestLocationUpdates() {

		// A repeat request only marks the status as DATA_OK and restarts the run clock from now.
		if (mIsReceivingUpdates) {
			updateGPSInfo("DATA_OK");
			Log.d(TAG, "Device is already receiving updates");
			runStartTimeInMillis = (SystemClock.elapsedRealtimeNanos() / 1000000);
			return;
		}

		LocationRequest locationRequest = LocationRequest.create();
		// Asks for high-accuracy fixes every 3 s, at most one every 0.5 s, and only after a move
		// of 4 m or more.
		locationRequest.setInterval(3000);
		locationRequest.setFastestInterval(500);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setSmallestDisplacement(4);
		FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		// Without fine location permission nothing is requested, mIsReceivingUpdates stays false
		// and no status is written.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(final LocationResult locationResult) {
					Location location = locationResult.getLastLocation();
					if (location != null) {

						// we also update distance data from here; the run's clock starts at its first fix
						if (runStartTimeInMillis == 0) runStartTimeInMillis = (SystemClock.elapsedRealtimeNanos() / 1000000);
						// A pending reset and the current route and tracking values must be loaded
						// before the fix is measured, and the totals are saved after it so the
						// stored data includes this fix.
						checkResetTotals();
						processLocation(location);
						updateTotals();
						updateGPSInfo("DATA_OK");

					} else {
						updateGPSInfo("NO_DATA");
						Log.d(TAG, "Location is null");
					}
				}
			};
			fusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
			mIsReceivingUpdates = true;
		}
	}

	/**
	 * Age is wall-clock now minus the fix's UTC time.
	 */
	private long getLocationAge(Location newLocation) {
		long locationAge;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			long currentTimeInMilli = System.currentTimeMillis();
			long locationTimeInMilli = newLocation.getTime();
			locationAge = currentTimeInMilli - locationTimeInMilli;
		} else {
			locationAge = System.currentTimeMillis() - newLocation.getTime();
		}
		return locationAge;
	}

	protected void processLocation(Location location) {

		long locationAge = getLocationAge(location);
		// Fixes older than 10 s or with accuracy worse than 25 m are dropped before they reach the
		// filter.
		if (locationAge > 10 * 1000) {
			// if location info is > 10 seconds
			Log.d(TAG, "Location is too old");
			return;
		}
		if(location.getAccuracy() > 25) {
			Log.d(TAG, "Accuracy is too low.");
			return;
		}

		/* Kalman Filter */
		float accuracy = location.getAccuracy();
		// Time from device uptime
		long timeStamp = (location.getElapsedRealtimeNanos() / 1000000) - runStartTimeInMillis;
		float Qvalue;
		if (currentSpeed == 0.0f) {
			Qvalue = 3; // 3 meters per second
		} else {
			Qvalue = currentSpeed; // meters per second
		}
		// The raw fix goes into the filter before the check below, so a rejected fix still moves
		// the filter's estimate.
		kalmanFilter.Process(location.getLatitude(), location.getLongitude(), accuracy, timeStamp, Qvalue);
		double predictedLat = kalmanFilter.get_lat();
		double predictedLng = kalmanFilter.get_lng();
		Location predictedLocation = new Location("");//provider name is unecessary
		predictedLocation.setLatitude(predictedLat);
		predictedLocation.setLongitude(predictedLng);
		float predictedDeltaInMeters =  predictedLocation.distanceTo(location);
		if(predictedDeltaInMeters > 20) {
			Log.d(TAG, "Kalman filter detected inaccurate GPS, not processing");
			kalmanFilter.consecutiveRejectCount += 1;
			// Rejections 1 to 3 keep the filter; on the fourth in a row the count reaches 4 and
			// the filter is replaced.
			if(kalmanFilter.consecutiveRejectCount > 3) {
				kalmanFilter = new KalmanLatLong(3); //reset Kalman Filter if it rejects more than 3 times in raw.
			}
			return;
		} else {
			kalmanFilter.consecutiveRejectCount = 0;
		}

		/* End KalmanFilter */
		long deltaDistance;

		// The first stored fix has no predecessor, so it adds no distance and becomes the starting
		// point.
		if (locationList.size() > 0) {
			deltaDistance = (long) (location.distanceTo(locationList.get(locationList.size() - 1)));

			Log.d(TAG, "location accuracy (meters): " + location.getAccuracy());
			Log.d(TAG, "measured speed: " + location.getSpeed());
			Log.d(TAG, "delta distance: " + deltaDistance);
			Log.d(TAG, "total distance: " + totalDistance);
			Log.d(TAG, "route distance: " + routeDistance);

			// Short steps are skipped without storing the fix, so the distance is measured from
			// the last stored point: three 3 m moves in a line give 3 (skipped) and then 6, which
			// is added.
			if (deltaDistance < 5) return;
			totalDistance = totalDistance + deltaDistance;

		}

		locationList.add(location);
		currentSpeed = location.getSpeed();

		// The finish signal gives a 5 s vibration and a cheer sound, then sends
		// RACERY_BROADCAST_SUBMITACTIVITY, limited to this app's package.
		if (isTracking && totalDistance >= routeDistance && !routeFinished) {

			routeFinished = true;
			// VIBRATE FOR 5 seconds
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vibrator.vibrate(VibrationEffect.createOneShot(5000, VibrationEffect.DEFAULT_AMPLITUDE));
			else
				vibrator.vibrate(5000);

			MediaPlayer mp = MediaPlayer.create(context, R.raw.cheer);
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();

			Intent intent = new Intent();
			intent.setAction("RACERY_BROADCAST_SUBMITACTIVITY");
			intent.setPackage("com.obsatia.racery");
			sendBroadcast(intent);

		}

		if (isTracking && totalDistance >= lastbeepDistance + 160) {

			// The marker moves to the actual total, not to a multiple of 160: a beep at 170 m
			// means the next one comes at 330 m or more.
			lastbeepDistance = totalDistance;

			// VIBRATE FOR 250 MILLISECONDS
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
			else
				vibrator.vibrate(250);

			// BEEP
			ToneGenerator toneGenerator= new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
			// The tone lasts 150 ms, and the generator is released 200 ms later on the main
			// thread.
			new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 200); // once the tone is over

		}

	}

	/**
	 * Saves the total and every stored point. The point set has no order, so readers must sort by
	 * the leading time, and identical strings merge into one.
	 */
	protected void updateTotals() {

		SharedPreferences prefs = context.getSharedPreferences("RACERY_APP_PREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("RACERY_TRACKED_TOTAL_DISTANCE", totalDistance);

		Set<String> hashSet = new HashSet<>();

		// Storing as a set of strings: time, latitude and longitude (scaled by 100000), accuracy
		for (Location location : locationList) {

			long timeInMilli = location.getTime();

			// Coordinates are stored as scaled whole numbers, for example latitude 51.123456
			// becomes 5112346.
			String pointExportable = String.format("%d,%d,%d,%d", timeInMilli, Math.round(location.getLatitude() * 100000), Math.round(location.getLongitude() * 100000), Math.round(location.getAccuracy()));

			hashSet.add(pointExportable);

		}

		editor.putStringSet("RACERY_TRACKED_POINTS", hashSet);

		editor.commit();

	}

	/**
	 * Stores the latest status string, DATA_OK or NO_DATA, where other code reading the
	 * preferences can see it.
	 */
	public void updateGPSInfo(String message) {

		SharedPreferences prefs = context.getSharedPreferences("RACERY_APP_PREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RACERY_LOCATION_SERVICE_INFO", message);

		editor.commit();

	}

	protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "received stop broadcast");

			// stop the location updates and the service
			resetTrackingData();
			// The receiver unregisters itself and the updates are removed before stopSelf, so no
			// callback runs against the stopped service.
			unregisterReceiver(stopReceiver);

			FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
			fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
			mIsReceivingUpdates = false;

			stopSelf();

		}
	};

	LocationCallback mLocationCallback = null;

	/**
	 * Handles location results delivered by broadcast. Every location in the batch is processed,
	 * not only the last one, and the totals are written once afterwards.
	 */
	public class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				if (LocationResult.hasResult(intent)) {

					LocationResult locationUpdate = LocationResult.extractResult(intent);
					if (locationUpdate != null) {
						checkResetTotals();
						for (Location location : locationUpdate.getLocations()) {
							processLocation(location);
						}
						updateTotals();
						updateGPSInfo("DATA_OK");
					} else {
						updateGPSInfo("NO_DATA");
						Log.d(TAG, "Location is null");
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}
	}

}
