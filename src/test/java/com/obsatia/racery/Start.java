package com.obsatia.racery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs the app in Robolectric, not a test: mvn -q test -Dtest=Start [-Dlink=racery://tracker-site.example/race/7]
// launches MainActivity as the launcher does, or sends the link through LinkDispatcherActivity as Android would,
// and prints the URL that the WebView loaded
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {

		Application app = RuntimeEnvironment.getApplication();
		String link = System.getProperty("link");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		if (link != null) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
			if (app.getPackageManager().resolveActivity(view, 0) == null) {
				System.out.println("No activity of the app takes " + link);
				return;
			}
			Robolectric.buildActivity(LinkDispatcherActivity.class, view).setup();
			intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) {
				System.out.println("The app opens nothing for " + link);
				return;
			}
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		System.out.println("Loaded: " + shadowOf(main.webView).getLastLoadedUrl());

	}

}
