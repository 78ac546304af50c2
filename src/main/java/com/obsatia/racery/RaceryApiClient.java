package com.obsatia.racery;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

// Form POSTs to the race site; the system property racery.api, when set, is the base URL instead
public class RaceryApiClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		post("tracker-site.example", url, params, responseHandler);
	}

	public static void post(String hostname, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(System.getProperty("racery.api", "https://" + hostname + "/") + url, params, responseHandler);
	}

}
