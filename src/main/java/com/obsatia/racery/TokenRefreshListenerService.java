/*
 * Sends a push token to the site's firebase/token endpoint, together with the value of the site's
 * tracking cookie from the WebView cookie store and the device's OS release, app version name and
 * hardware strings. sendRegistrationToServer builds the request and posts it through
 * RaceryApiClient with a handler that ignores the reply, and any exception from the post is only
 * logged. onTokenRefresh sends an empty token along the same path.
 */
package com.obsatia.racery;

import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class TokenRefreshListenerService {

	public void onTokenRefresh() {
		String refreshedToken = "";
		Log.d("Racery", "Refreshed token: ");

		sendRegistrationToServer(refreshedToken);
	}

	/**
	 * Matches by substring, so any cookie whose text contains CookieName counts, and the last
	 * match in the list wins; an empty string comes back when the site has no cookies or none
	 * match.
	 */
	public String getCookie(String siteName, String CookieName) {
		String CookieValue = "";
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(siteName);
		if (cookies == null) {
			return CookieValue;
		}
		String[] cookieList = cookies.split(";");
		for (String cookie : cookieList) {
			if (cookie.contains(CookieName)) {
				String[] nameAndValue = cookie.split("=");
				CookieValue = nameAndValue[1];
			}
		}
		return CookieValue;
	}

	/**
	 * Sends the token together with the tracking cookie and device info to the server.
	 *
	 * @param token The new token.
	 */
	public void sendRegistrationToServer(String token) {
		// A thread that already has a Looper makes this call throw, so each thread can run this
		// method only once.
		Looper.prepare();

		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("u", getCookie("https://tracker-site.example/", "runwme_tracking"));
		params.put("os", "Android/" + Build.VERSION.RELEASE);
		params.put("app", BuildConfig.VERSION_NAME);
		params.put("hw", Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);

		Log.d("TokenRefresh", params.toString());
		try {
			RaceryApiClient.post("firebase/token", params, new BlackholeHttpResponseHandler());
		} catch (Exception e) {
			Log.d("API", e.toString());
		}

	}

}
