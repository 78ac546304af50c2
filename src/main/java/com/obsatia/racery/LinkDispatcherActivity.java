package com.obsatia.racery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// This activity launches the actual MainActivity with full parameters 
public class LinkDispatcherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			Uri uri = getIntent().getData();

			if (uri == null) {

				throw new IllegalArgumentException("Uri cannot be null");

			}

			String scheme = uri.getScheme().toLowerCase();
			String host = uri.getHost();
			boolean isValid = false;

			// racery:// protocol handling
			if ("racery".equals(scheme)) {

				if (host == null || "".equals(host)) {

					// a racery:///path link has an empty host
					host = "tracker-site.example";

				}

				// need to translate racery:// protocol to https
				scheme = "https";

				// only the site's own domain or a subdomain of it is opened
				host = host.toLowerCase();
				if ("tracker-site.example".equals(host) || host.endsWith(".tracker-site.example")) {
					isValid = true;
				}

			}
			// need to verify that the domain is the site's own domain or a subdomain of it
			else if ("http".equals(scheme) || "https".equals(scheme)) {

				// handle potentially conflicting case
				host = host.toLowerCase();
				if ("tracker-site.example".equals(host) || host.endsWith(".tracker-site.example")) {
					isValid = true;
				}

			}

			if (isValid) {

				// Launch the main activity with url info
				Intent newIntent = new Intent(this, MainActivity.class);

				Uri.Builder builder = new Uri.Builder();
				builder.scheme(scheme); // translated to be compatible with http(s)
				builder.authority(host);
				builder.path(uri.getPath());
				builder.encodedQuery(uri.getEncodedQuery()); // kept as it came, not encoded twice

				Uri newUri = builder.build();

				newIntent.setData(newUri);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);

			}

		} catch (IllegalArgumentException e) {
			// do nothing with invalid input
		} finally {
			finish();
		}
	}

}
