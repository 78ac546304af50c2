/*
 * Tests TrackerService under Robolectric against the shared preferences, and checks the
 * KalmanLatLong arithmetic directly. The fix helper builds a GPS Location a given number of metres
 * north of a fixed start and feeds it through the shadow LocationManager. Distance, points,
 * rejected fixes, route completion and the stop broadcast are then read from preferences,
 * broadcasts and the media player shadow.
 */
package com.obsatia.racery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

// Job 7: the foreground location service
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("RACERY_APP_PREFS", Context.MODE_PRIVATE);
	TrackerService service;
	ShadowMediaPlayer cheer;

	@Before
	public void startService() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Giving every source empty media info lets the player prepare under Robolectric; the
		// create listener keeps the player's shadow as cheer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> cheer = shadow);
		// The service finds the same seeded values that RunTrackerActivity writes: a -1 total and
		// a 1000 m route.
		prefs.edit().putLong("RACERY_TRACKED_TOTAL_DISTANCE", -1).putLong("RACERY_ROUTE_DISTANCE", 1000).putBoolean("RACERY_IS_TRACKING", true).commit();
		service = Robolectric.buildService(TrackerService.class).create().get();
	}

	// a GPS fix metresNorth of the start, taken ageMillis ago, delivered three seconds after the last
	void fix(double metresNorth, float accuracy, long ageMillis) {
		// Advancing three seconds first puts the configured gap between consecutive fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Dividing by 111195 metres per degree of latitude turns the northward offset into
		// degrees, so fixes 10 m apart are about 10 m apart.
		location.setLatitude(48.85 + metresNorth / 111195);
		location.setLongitude(2.35);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() - ageMillis);
		// Both the wall-clock time and the elapsed-realtime time are moved back by ageMillis, so
		// the fix looks old on either clock.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void walkAddsUpDistanceAndPoints() {
		// a steady walk, a fix every 3 seconds: none is taken for inaccurate
		for (int metres = 0; metres <= 80; metres += 10) {
			fix(metres, 5, 0);
		}
		// Nine fixes from 0 to 80 m add up to 80 m, within one metre.
		assertEquals(80, prefs.getLong("RACERY_TRACKED_TOTAL_DISTANCE", -1), 1);
		assertEquals(9, prefs.getStringSet("RACERY_TRACKED_POINTS", null).size());
		assertEquals("DATA_OK", prefs.getString("RACERY_LOCATION_SERVICE_INFO", null));
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
	}

	@Test
	public void finishingTheRouteCheersAndBroadcasts() {
		prefs.edit().putLong("RACERY_ROUTE_DISTANCE", 15).commit();
		fix(0, 5, 0);
		// With 10 m tracked the 15 m route is not yet done; the fix at 20 m passes it and triggers
		// the broadcast and the cheer.
		fix(10, 5, 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "RACERY_BROADCAST_SUBMITACTIVITY".equals(i.getAction())));
		fix(20, 5, 0);
		Intent done = shadowOf(app).getBroadcastIntents().stream().filter(i -> "RACERY_BROADCAST_SUBMITACTIVITY".equals(i.getAction())).findFirst().get();
		assertEquals("com.obsatia.racery", done.getPackage());
		assertEquals(ShadowMediaPlayer.State.STARTED, cheer.getState());

		// the next race, in the same service, finishes too
		prefs.edit().putLong("RACERY_TRACKED_TOTAL_DISTANCE", -1).putLong("RACERY_ROUTE_DISTANCE", 5).commit();
		fix(25, 5, 0);
		fix(32, 5, 0);
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "RACERY_BROADCAST_SUBMITACTIVITY".equals(i.getAction())).count());
	}

	@Test
	public void oldOrInaccurateFixesAddNothing() {
		fix(0, 5, 0);
		// The 50 m accuracy fix and the one-minute-old fix are both dropped, leaving one point and
		// zero distance.
		fix(10, 50, 0);
		fix(20, 5, 60000);
		assertEquals(1, prefs.getStringSet("RACERY_TRACKED_POINTS", null).size());
		assertEquals(0, prefs.getLong("RACERY_TRACKED_TOTAL_DISTANCE", -1));
	}

	@Test
	public void stopBroadcastStopsTheServiceAndItsUpdates() {
		fix(0, 5, 0);
		app.sendBroadcast(new Intent("stop").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Fixes after the stop add no points, so the service has removed its location updates.
		fix(10, 5, 0);
		fix(20, 5, 0);
		assertEquals(1, prefs.getStringSet("RACERY_TRACKED_POINTS", null).size());
	}

	@Test
	public void kalmanTakesTheFirstFixThenPullsTowardsLaterOnes() {
		KalmanLatLong kalman = new KalmanLatLong(3);
		// The first fix sets the position as it is, with variance 4 * 4 = 16.
		kalman.Process(10, 20, 4, 0, 3);
		assertEquals(10, kalman.get_lat(), 0);
		assertEquals(20, kalman.get_lng(), 0);
		// no time passed: equal variances, the gain is a half
		kalman.Process(12, 24, 4, 0, 3);
		assertEquals(11, kalman.get_lat(), 1e-9);
		assertEquals(22, kalman.get_lng(), 1e-9);
		// variance 8, grown by 1000 ms * 3 * 3 to 17: the gain is 17 / (17 + 16)
		kalman.Process(13, 22, 4, 1000, 3);
		// 11 + 2 * 17 / 33 is about 12.03; the longitude measurement equals the estimate, so it
		// stays 22.
		assertEquals(11 + 2 * 17.0 / 33, kalman.get_lat(), 1e-6);
		assertEquals(22, kalman.get_lng(), 1e-9);
	}

}
