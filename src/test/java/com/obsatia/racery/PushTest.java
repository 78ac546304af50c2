/*
 * Tests NotificationsListenerService by starting it with the Intents the system would send, so the
 * service declaration in the manifest is exercised too. Message handling is checked through the
 * "Racery" log tag. Token registration is checked against a MockWebServer that racery.api points
 * RaceryApiClient at.
 */
package com.obsatia.racery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// Jobs 8 and 9: push messages and token registration, through the service that the manifest declares
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	void deliver(Intent intent) {
		// startCommand hands the Intent to the created service, as a delivery from the system
		// would.
		Robolectric.buildService(NotificationsListenerService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void messageIsLogged() throws Exception {
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/race7").putExtra("title", "Race 7").putExtra("body", "Starts in an hour"));
		List<String> logged = null;
		// This polls up to 100 times 50 ms, five seconds in all, because the three log lines may
		// appear after startCommand returns.
		for (int i = 0; i < 100 && (logged == null || logged.size() < 3); i++) {
			Thread.sleep(50);
			logged = ShadowLog.getLogsForTag("Racery").stream().map(log -> log.msg).collect(Collectors.toList());
		}
		assertEquals("Message received from: /topics/race7", logged.get(0));
		assertEquals("Message Title: Race 7", logged.get(1));
		assertEquals("Message Body: Starts in an hour", logged.get(2));
	}

	@Test
	public void dataOnlyMessageIsLogged() {
		Bundle data = new Bundle();
		data.putString("from", "/topics/race7");
		data.putString("race_id", "7");
		// Calling onMessageReceived directly with a data-only RemoteMessage checks that a message
		// without a notification part is still logged.
		Robolectric.buildService(NotificationsListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
		assertEquals("Message received from: /topics/race7", ShadowLog.getLogsForTag("Racery").get(0).msg);
	}

	@Test
	public void newTokenIsSentToTheSite() throws Exception {
		MockWebServer site = new MockWebServer();
		site.enqueue(new MockResponse());
		site.start();
		// The mock server's URL replaces the site's base URL, so the token POST lands on it.
		System.setProperty("racery.api", site.url("/").toString());
		// This cookie for the site supplies the u field of the token form.
		CookieManager.getInstance().setCookie("https://tracker-site.example/", "runwme_tracking=c00k1e");

		deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t0k3n"));
		// The post is asynchronous, so this waits up to ten seconds for it.
		RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("POST /firebase/token HTTP/1.1", request.getRequestLine());
		String form = request.getBody().readUtf8();
		// "os=Android%2F" is the form-encoded "Android/" at the start of the os value.
		for (String field : new String[] { "token=t0k3n", "u=c00k1e", "app=1.11.1", "os=Android%2F" }) {
			assertTrue(form, form.contains(field));
		}
		System.clearProperty("racery.api");
		site.shutdown();
	}

}
