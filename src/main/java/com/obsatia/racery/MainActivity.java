package com.obsatia.racery;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The race site in a WebView, with the native bridge as "Android"
public class MainActivity extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()); // links stay inside the app
		webView.addJavascriptInterface(new CommonInterface(this), "Android");

		// a deep link from LinkDispatcherActivity, else the home page
		Uri uri = getIntent().getData();
		webView.loadUrl(uri != null ? uri.toString() : "https://tracker-site.example/");

	}

	@Override
	public void onBackPressed() {

		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}

	}

}
