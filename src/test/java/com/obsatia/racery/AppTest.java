/*
 * Tests the WebView shell, link dispatching and the JavaScript bridge under Robolectric. launch
 * builds MainActivity through its lifecycle, and follow sends a link through
 * LinkDispatcherActivity and returns whatever activity that started. bridge launches a fresh
 * MainActivity and takes the object registered as "Android", so bridge calls can be checked
 * through the started Intents and the shown toasts.
 */
package com.obsatia.racery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Jobs 1 to 5: the WebView shell, deep links and the JavaScript bridge
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	Application app = RuntimeEnvironment.getApplication();

	MainActivity launch(Intent intent) {
		// setup runs the activity through create, start and resume, so onCreate has already loaded
		// a URL.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	// sends a link through LinkDispatcherActivity as Android would; the Intent it starts, if any
	Intent follow(String link) {
		// A null link gives a VIEW Intent with no data, for checking the dispatcher with nothing
		// to translate.
		Intent view = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		if (link != null) {
			// This checks that the manifest routes the link to LinkDispatcherActivity; it is
			// skipped for a null link.
			assertEquals(LinkDispatcherActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		}
		Robolectric.buildActivity(LinkDispatcherActivity.class, view).setup();
		// getNextStartedActivity consumes the Intent, and it is null when the dispatcher started
		// nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	CommonInterface bridge() {
		return (CommonInterface)shadowOf(launch(null).webView).getJavascriptInterface("Android");
	}

	@Test
	public void launcherShowsTheSiteAndBackGoesBackInItsHistory() {
		MainActivity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ShadowWebView web = shadowOf(main.webView);
		assertEquals("https://tracker-site.example/", web.getLastLoadedUrl());
		assertTrue(main.webView.getSettings().getJavaScriptEnabled());
		assertTrue(web.getWebViewClient() != null);
		assertTrue(web.getJavascriptInterface("Android") instanceof CommonInterface);

		// Two history entries let the first back press move to the earlier page while the activity
		// stays open. The second press finds no history left, so the activity finishes.
		web.pushEntryToHistory("https://tracker-site.example/");
		web.pushEntryToHistory("https://tracker-site.example/race/7");
		main.onBackPressed();
		assertEquals("https://tracker-site.example/", main.webView.getOriginalUrl());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void validLinksOpenTheSiteTranslated() {
		// A racery link keeps its host, path and query and only gets the https scheme.
		Intent racery = follow("racery://tracker-site.example/race/7?tab=map");
		assertEquals(MainActivity.class.getName(), racery.getComponent().getClassName());
		assertEquals("https://tracker-site.example/race/7?tab=map", racery.getDataString());
		// Without a host, the link takes tracker-site.example as its host. The next check shows a
		// host in mixed case coming out lowercased with the path unchanged.
		assertEquals("https://tracker-site.example/race/7", follow("racery:///race/7").getDataString());
		assertEquals("https://www.tracker-site.example/a", follow("https://WWW.Tracker-Site.example/a").getDataString());
		// The racery Intent is reused with new data to show MainActivity loading exactly the URL
		// it is given.
		assertEquals("https://tracker-site.example/race/7", shadowOf(launch(racery.setData(Uri.parse("https://tracker-site.example/race/7"))).webView).getLastLoadedUrl());
	}

	@Test
	public void otherLinksOpenNothing() {
		// A host that only begins with the site's name is refused, as is a racery link to another
		// host and a link with no data.
		Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker-site.example.evil.example/"))).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("racery://evil.example/"))).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(follow(null));
	}

	@Test
	public void bridgeShowsToastsAndTellsTheVersion() {
		CommonInterface bridge = bridge();
		assertTrue(bridge.showToast("Race started"));
		assertEquals("Race started", ShadowToast.getTextOfLatestToast());
		assertEquals("1.11.1", bridge.appVersion());
		assertEquals(58, bridge.appBuild());
	}

	@Test
	public void bridgeOpensTheRunTracker() {
		CommonInterface bridge = bridge();
		// The arguments, in order, are the hostname, the cookie, race 7, a 30-second submit
		// interval, a 5000 m route, 4000 m remaining, uploadPoints, activity 12 and the activity
		// name.
		bridge.showRunTracker("tracker-site.example", "c00k1e", 7, 30, 5000, 4000, true, 12, "Morning run");
		Intent tracker = shadowOf(app).getNextStartedActivity();
		assertEquals(RunTrackerActivity.class.getName(), tracker.getComponent().getClassName());
		Bundle b = tracker.getExtras();
		assertEquals("c00k1e", b.getString("user_cookie"));
		assertEquals(7, b.getInt("race_id"));
		assertEquals(4000, b.getInt("remaining_distance"));
		assertEquals("Morning run", b.getString("activity_name"));
		assertFalse(b.getBoolean("debug"));

		// debugRunTracker differs from showRunTracker only in setting the debug extra to true.
		bridge.debugRunTracker("tracker-site.example", "c00k1e", 7, 30, 5000, 4000, true, 12, "Morning run");
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("debug", false));
	}

}
