/*
 * Runs one tracked race from this screen. It reads the race settings from the launching Intent's
 * extras and seeds the RACERY_APP_PREFS preferences that TrackerService shares with it. It starts
 * that service once fine location is granted, either at once or from the permission result.
 * Progress comes back through those preferences: each change redraws the text views, and a
 * main-thread timer posts the tracked distance every submitInterval seconds. A
 * RACERY_BROADCAST_SUBMITACTIVITY broadcast or the stop button ends the run, and onDestroy undoes
 * what onCreate registered.
 */
package com.obsatia.racery;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;

// Native run tracker: starts TrackerService for the race, shows its progress and submits it to the site
public class RunTrackerActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	String hostname;
	String userCookie;
	int raceId;
	int submitInterval;
	int remainingDistance;
	boolean uploadPoints;
	int activityId;

	SharedPreferences prefs;
	TextView distanceTracked;
	TextView distanceRemaining;
	TextView gpsStatus;
	Handler handler = new Handler(Looper.getMainLooper());

	// posts the progress every submit_interval seconds
	Runnable submitter = new Runnable() {
		@Override
		public void run() {
			// A null argument leaves the finished field out of the form, so the site can tell a
			// progress post from the final one.
			submit(null);
			// Rescheduling after each post keeps the timer going until onDestroy removes it; the
			// long multiply turns seconds into milliseconds, 30 giving 30000.
			handler.postDelayed(this, submitInterval * 1000L);
		}
	};

	// the route is done: last post, then stop
	BroadcastReceiver submitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The final post carries the finished field, 1 or 0 following uploadPoints.
			// stopTracking then finishes the activity, so its onDestroy cancels the periodic
			// timer.
			submit(uploadPoints ? 1 : 0);
			stopTracking();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_tracker);

		// getExtras gives null for an Intent without extras, so this activity needs the extras the
		// bridge puts in; an absent int key reads as 0.
		Bundle b = getIntent().getExtras();
		hostname = b.getString("hostname");
		userCookie = b.getString("user_cookie");
		raceId = b.getInt("race_id");
		submitInterval = b.getInt("submit_interval");
		remainingDistance = b.getInt("remaining_distance");
		uploadPoints = b.getBoolean("upload_points");
		activityId = b.getInt("activity_id");

		((TextView)findViewById(R.id.activity_name)).setText(b.getString("activity_name"));
		distanceTracked = findViewById(R.id.distance_tracked);
		distanceRemaining = findViewById(R.id.distance_remaining);
		gpsStatus = findViewById(R.id.gps_status);
		// The GPS status line is shown only when the debug extra is true.
		gpsStatus.setVisibility(b.getBoolean("debug") ? View.VISIBLE : View.GONE);
		findViewById(R.id.stop_button).setOnClickListener(v -> stopTracking());

		// -1 makes TrackerService reset its totals
		prefs = getSharedPreferences("RACERY_APP_PREFS", MODE_PRIVATE);
		// commit writes synchronously, so the seeded values are stored before the listener is
		// registered and before TrackerService is started.
		prefs.edit()
				.putLong("RACERY_TRACKED_TOTAL_DISTANCE", -1)
				.putLong("RACERY_ROUTE_DISTANCE", b.getInt("route_distance"))
				.putLong("RACERY_REMAINING_DISTANCE", remainingDistance)
				.putBoolean("RACERY_IS_TRACKING", true)
				.commit();
		// Registering after the commit means the seeding write raises no callback, which is why
		// showProgress is called directly next.
		prefs.registerOnSharedPreferenceChangeListener(this);
		showProgress();

		registerReceiver(submitReceiver, new IntentFilter("RACERY_BROADCAST_SUBMITACTIVITY"), RECEIVER_NOT_EXPORTED);

		// The timer and the service start only in startTracking, so nothing is posted while the
		// permission is missing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startTracking();
		} else {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// requestCode is not checked, and a denial leaves the screen open with no tracking or
		// posting.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startTracking();
		}

	}

	void startTracking() {

		startForegroundService(new Intent(this, TrackerService.class));
		handler.postDelayed(submitter, submitInterval * 1000L);

	}

	// the tracked total, 0 until TrackerService has reset it
	long trackedDistance() {
		// The -1 seed and an absent key both read as 0 here, so the views and posts never show a
		// negative distance.
		return Math.max(0, prefs.getLong("RACERY_TRACKED_TOTAL_DISTANCE", 0));
	}

	void showProgress() {

		distanceTracked.setText(getString(R.string.distance_tracked, trackedDistance()));
		// For example, 4000 remaining minus 250 tracked shows 3750, and tracking past the
		// remainder shows 0 rather than a negative.
		distanceRemaining.setText(getString(R.string.distance_remaining, Math.max(0, remainingDistance - trackedDistance())));
		gpsStatus.setText(getString(R.string.gps_status, prefs.getString("RACERY_LOCATION_SERVICE_INFO", "")));

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change redraws everything, including keys this screen does not show.
		showProgress();
	}

	void submit(Integer finished) {

		RequestParams params = new RequestParams();
		params.put("u", userCookie);
		params.put("race_id", raceId);
		params.put("activity_id", activityId);
		params.put("distance", trackedDistance());
		if (uploadPoints) {
			// Until any point is stored, an empty set is sent.
			params.put("points", prefs.getStringSet("RACERY_TRACKED_POINTS", new HashSet<String>()));
		}
		if (finished != null) {
			params.put("finished", finished);
		}

		// The response is discarded. The racery.api system property, when set, replaces the base
		// URL built from hostname.
		RaceryApiClient.post(hostname, "tracker/submit", params, new BlackholeHttpResponseHandler());

	}

	void stopTracking() {

		Intent intent = new Intent("stop");
		// Setting the package keeps the "stop" broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

		prefs.edit().putBoolean("RACERY_IS_TRACKING", false).commit();
		finish();

	}

	@Override
	protected void onDestroy() {

		// Removing the timer here stops posts once the screen is gone, whichever way it was
		// closed.
		handler.removeCallbacks(submitter);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(submitReceiver);
		super.onDestroy();

	}

}
