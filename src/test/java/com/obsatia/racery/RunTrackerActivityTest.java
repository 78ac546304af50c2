/*
 * Tests RunTrackerActivity opened from the Intent the bridge builds. A MockWebServer stands in for
 * the site, and the racery.api property points posts at it. The shared RACERY_APP_PREFS are
 * written to act as TrackerService would. The main looper's clock is advanced to fire the submit
 * timer, and broadcasts and preferences are inspected to check how tracking stops.
 */
package com.obsatia.racery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

// Jobs 5 and 6: the run tracker screen, opened through the bridge, with the site on this machine
@RunWith(RobolectricTestRunner.class)
public class RunTrackerActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the activity and TrackerService use.
	 */
	SharedPreferences prefs = app.getSharedPreferences("RACERY_APP_PREFS", Context.MODE_PRIVATE);
	MockWebServer site = new MockWebServer();

	@Before
	public void startSite() throws Exception {
		((QueueDispatcher)site.getDispatcher()).setFailFast(new MockResponse()); // answers every post
		site.start();
		// This is cleared in stopSite so other test classes post to the real base URL again.
		System.setProperty("racery.api", site.url("/").toString());
		// The permission is granted by default, so opening starts tracking;
		// asksForLocationBeforeTracking revokes it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void stopSite() throws Exception {
		System.clearProperty("racery.api");
		site.shutdown();
	}

	ActivityController<RunTrackerActivity> open(boolean uploadPoints) {
		// debugRunTracker sets debug, so the GPS status line is visible in these tests; the
		// numbers match AppTest's bridge call.
		new CommonInterface(app).debugRunTracker("tracker-site.example", "c00k1e", 7, 30, 5000, 4000, uploadPoints, 12, "Morning run");
		return Robolectric.buildActivity(RunTrackerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	// the form that the site received at tracker/submit
	String submitted() throws InterruptedException {
		// Requests are taken in arrival order, so each call returns the next post. A timeout
		// yields null and fails on the next line.
		RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("POST /tracker/submit HTTP/1.1", request.getRequestLine());
		return request.getBody().readUtf8();
	}

	boolean stopSent() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "stop".equals(i.getAction()) && app.getPackageName().equals(i.getPackage()));
	}

	@Test
	public void startsTrackingAndShowsItsProgress() {
		RunTrackerActivity tracker = open(true).get();
		assertEquals(-1, prefs.getLong("RACERY_TRACKED_TOTAL_DISTANCE", 0));
		assertEquals(5000, prefs.getLong("RACERY_ROUTE_DISTANCE", 0));
		assertEquals(4000, prefs.getLong("RACERY_REMAINING_DISTANCE", 0));
		assertTrue(prefs.getBoolean("RACERY_IS_TRACKING", false));
		assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// what TrackerService commits
		prefs.edit().putLong("RACERY_TRACKED_TOTAL_DISTANCE", 250).putString("RACERY_LOCATION_SERVICE_INFO", "DATA_OK").commit();
		// Preference listeners are invoked on the main looper, so idling it lets showProgress run
		// before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Morning run", ((TextView)tracker.findViewById(R.id.activity_name)).getText().toString());
		assertEquals("Distance tracked: 250 m", ((TextView)tracker.findViewById(R.id.distance_tracked)).getText().toString());
		// 4000 remaining minus 250 tracked gives 3750.
		assertEquals("Distance remaining: 3750 m", ((TextView)tracker.findViewById(R.id.distance_remaining)).getText().toString());
		assertEquals("GPS: DATA_OK", ((TextView)tracker.findViewById(R.id.gps_status)).getText().toString());
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.gps_status).getVisibility());
	}

	@Test
	public void asksForLocationBeforeTracking() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RunTrackerActivity tracker = open(true).get();
		// While the permission is denied, no service is started.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tracker).getLastRequestedPermission().requestedPermissions[0]);
		// This simulates the user granting the permission prompt.
		tracker.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void postsTheProgressEverySubmitInterval() throws Exception {
		ActivityController<RunTrackerActivity> tracker = open(true);
		prefs.edit().putLong("RACERY_TRACKED_TOTAL_DISTANCE", 250).putStringSet("RACERY_TRACKED_POINTS", Collections.singleton("1,2,3,4")).commit();
		// At 29 seconds no post has gone out; the next second reaches the 30-second interval and
		// fires the first one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, site.getRequestCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String form = submitted();
		// The commas inside the stored point arrive form-encoded as %2C.
		for (String field : new String[] { "u=c00k1e", "race_id=7", "activity_id=12", "distance=250", "points=1%2C2%2C3%2C4" }) {
			assertTrue(form, form.contains(field));
		}
		// A second post 30 seconds later shows that the timer reschedules itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(submitted().contains("distance=250"));
		// Destroying removes this activity's timer, so the next post can only come from the second
		// opening.
		tracker.destroy();

		// points only when upload_points
		open(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(submitted().contains("points"));
	}

	@Test
	public void finishingTheRoutePostsOnceMoreAndStops() throws Exception {
		RunTrackerActivity tracker = open(true).get();
		// A broadcast from inside the package reaches the receiver even though it is registered as
		// not exported.
		app.sendBroadcast(new Intent("RACERY_BROADCAST_SUBMITACTIVITY").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// finished=1 follows from opening with uploadPoints set to true.
		assertTrue(submitted().contains("finished=1"));
		assertTrue(stopSent());
		assertFalse(prefs.getBoolean("RACERY_IS_TRACKING", true));
		assertTrue(tracker.isFinishing());
	}

	@Test
	public void stopButtonStopsTracking() {
		RunTrackerActivity tracker = open(true).get();
		tracker.findViewById(R.id.stop_button).performClick();
		assertTrue(stopSent());
		assertFalse(prefs.getBoolean("RACERY_IS_TRACKING", true));
		assertTrue(tracker.isFinishing());
	}

}
